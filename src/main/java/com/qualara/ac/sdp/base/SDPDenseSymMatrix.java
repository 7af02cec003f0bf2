package com.qualara.ac.sdp.base;

import com.qualara.ac.descriptives.base.DEDenseSymMatrix;

/**
 * A symmetric matrix kept in one array (the lower triangle), under the SDP name;
 * see com.qualara.ac.descriptives.base.DEDenseSymMatrix.
 */
public class SDPDenseSymMatrix<T> extends DEDenseSymMatrix<T> implements SDPSymMatrix<T> {
}
