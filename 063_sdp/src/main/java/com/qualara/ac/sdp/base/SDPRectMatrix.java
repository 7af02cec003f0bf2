package com.qualara.ac.sdp.base;

/**
 * A rectangular matrix of numRows x numCols cells (in SDP: scale fields by categorical
 * fields).
 */
public interface SDPRectMatrix<T> extends SDPMatrix<T> {

    int getNumRows();

    int getNumCols();

    /**
     * Sets the shape and drops all values.
     */
    void init(int numRows, int numCols);
}
