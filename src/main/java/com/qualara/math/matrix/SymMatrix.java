package com.qualara.math.matrix;

/**
 * A square symmetric matrix: element (i, j) always equals element (j, i), so setting one sets
 * both.
 */
public interface SymMatrix extends BaseMatrix {
}
