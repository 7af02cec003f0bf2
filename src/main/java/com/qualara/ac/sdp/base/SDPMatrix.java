package com.qualara.ac.sdp.base;

import com.qualara.ac.descriptives.base.DEMatrix;

/**
 * A matrix of statistics (or flags) indexed by field positions, under the SDP name; see
 * com.qualara.ac.descriptives.base.DEMatrix.
 */
public interface SDPMatrix<T> extends DEMatrix<T> {
}
