/*
 * Keeps a symmetric matrix of optional values as its packed lower triangle. index folds both (i,
 * j) and (j, i) onto one slot after a bounds check, so set on either order overwrites the same
 * value. Iteration is left to DenseSymMatrixElementIterator over this matrix.
 */
package com.qualara.ac.descriptives.base;

import java.util.Arrays;

/**
 * A symmetric matrix that keeps the lower triangle, diagonal included, in one array. (i, j) and
 * (j, i) address the same cell. Iteration visits the strict lower triangle row by row, empty
 * cells included (their value is null).
 */
public class DEDenseSymMatrix<T> implements DESymMatrix<T> {

    private int dim = 0;
    private Object[] cells = new Object[0];

    public DEDenseSymMatrix() {
    }

    public DEDenseSymMatrix(int dim) {
        init(dim);
    }

    @Override
    public MatrixType getMatrixType() {
        return MatrixType.DENSE;
    }

    @Override
    public int getDim() {
        return dim;
    }

    @Override
    public void init(int dim) {
        if (dim < 0)
            throw new IllegalArgumentException("Negative matrix dimension " + dim);
        this.dim = dim;
        // The lower triangle with its diagonal needs dim * (dim + 1) / 2 slots: a dimension of 4
        // gives 10.
        this.cells = new Object[dim * (dim + 1) / 2];
    }

    private int index(int i, int j) {
        if (i < 0 || j < 0 || i >= dim || j >= dim)
            throw new IndexOutOfBoundsException("(" + i + ", " + j + ") outside a " + dim + " x " + dim + " matrix");
        // Row i starts at slot i * (i + 1) / 2; (2, 1) and (1, 2) both map to 3 + 1 = 4.
        return i >= j ? i * (i + 1) / 2 + j : j * (j + 1) / 2 + i;
    }

    @SuppressWarnings("unchecked")
    @Override
    public T get(int i, int j) {
        return (T) cells[index(i, j)];
    }

    @Override
    public void set(int i, int j, T value) {
        cells[index(i, j)] = value;
    }

    @Override
    public void clear() {
        Arrays.fill(cells, null);
    }

    @Override
    public DEMatrixElementIterator<T> iterator() {
        return new DenseSymMatrixElementIterator<T>(this);
    }

    @Override
    public int hashCode() {
        return 31 * dim + Arrays.hashCode(cells);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null || getClass() != obj.getClass())
            return false;
        DEDenseSymMatrix<?> other = (DEDenseSymMatrix<?>) obj;
        return dim == other.dim && Arrays.equals(cells, other.cells);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " [dim=" + dim + ", cells=" + Arrays.toString(cells) + "]";
    }
}
