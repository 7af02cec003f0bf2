package com.qualara.ac.sdp.base;

import com.qualara.ac.descriptives.base.DERectMatrix;

/**
 * A rectangular matrix (in SDP: scale fields by categorical fields) under the SDP name; see
 * com.qualara.ac.descriptives.base.DERectMatrix.
 */
public interface SDPRectMatrix<T> extends SDPMatrix<T>, DERectMatrix<T> {
}
