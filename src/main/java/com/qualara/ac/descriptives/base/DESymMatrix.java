package com.qualara.ac.descriptives.base;

/**
 * A symmetric matrix of dim x dim cells: (i, j) and (j, i) are the same cell. Iteration visits the
 * strict lower triangle (row greater than column).
 */
public interface DESymMatrix<T> extends DEMatrix<T> {

    int getDim();

    /**
     * Sets the dimension and drops all values.
     */
    void init(int dim);
}
