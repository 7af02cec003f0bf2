package com.qualara.ac.sdp.base;

import com.qualara.ac.descriptives.base.DESparseRectMatrix;

/**
 * A rectangular matrix that stores only the cells that were set, under the SDP name;
 * see com.qualara.ac.descriptives.base.DESparseRectMatrix.
 */
public class SDPSparseRectMatrix<T> extends DESparseRectMatrix<T> implements SDPRectMatrix<T> {
}
