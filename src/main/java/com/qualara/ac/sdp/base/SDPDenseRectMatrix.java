package com.qualara.ac.sdp.base;

import com.qualara.ac.descriptives.base.DEDenseRectMatrix;

/**
 * A rectangular matrix kept in one array, under the SDP name;
 * see com.qualara.ac.descriptives.base.DEDenseRectMatrix.
 */
public class SDPDenseRectMatrix<T> extends DEDenseRectMatrix<T> implements SDPRectMatrix<T> {
}
