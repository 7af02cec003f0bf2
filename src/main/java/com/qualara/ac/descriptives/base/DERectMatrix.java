package com.qualara.ac.descriptives.base;

/**
 * A rectangular matrix of numRows x numCols cells (in descriptives: scale fields by categorical
 * fields).
 */
public interface DERectMatrix<T> extends DEMatrix<T> {

    int getNumRows();

    int getNumCols();

    /**
     * Sets the shape and drops all values.
     */
    void init(int numRows, int numCols);
}
