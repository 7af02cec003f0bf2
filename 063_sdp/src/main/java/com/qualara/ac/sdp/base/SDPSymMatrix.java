package com.qualara.ac.sdp.base;

/**
 * A symmetric matrix of dim x dim cells: (i, j) and (j, i) are the same cell. Iteration visits the
 * strict lower triangle (row greater than column).
 */
public interface SDPSymMatrix<T> extends SDPMatrix<T> {

    int getDim();

    /**
     * Sets the dimension and drops all values.
     */
    void init(int dim);
}
