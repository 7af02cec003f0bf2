package com.qualara.ac.sdp.base;

import com.qualara.ac.descriptives.base.DESparseSymMatrix;

/**
 * A symmetric matrix that stores only the cells that were set, under the SDP name;
 * see com.qualara.ac.descriptives.base.DESparseSymMatrix.
 */
public class SDPSparseSymMatrix<T> extends DESparseSymMatrix<T> implements SDPSymMatrix<T> {
}
