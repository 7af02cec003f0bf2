package com.qualara.ac.descriptives.base;

/**
 * How a descriptives matrix stores its cells: DENSE keeps every cell in an array, SPARSE keeps
 * only the cells that were set, keyed by their index pair.
 */
public enum MatrixType {
    DENSE, SPARSE
}
