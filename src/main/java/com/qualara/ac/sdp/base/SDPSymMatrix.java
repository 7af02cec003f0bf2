package com.qualara.ac.sdp.base;

import com.qualara.ac.descriptives.base.DESymMatrix;

/**
 * A symmetric matrix under the SDP name; see com.qualara.ac.descriptives.base.DESymMatrix.
 */
public interface SDPSymMatrix<T> extends SDPMatrix<T>, DESymMatrix<T> {
}
