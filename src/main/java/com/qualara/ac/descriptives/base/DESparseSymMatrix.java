package com.qualara.ac.descriptives.base;

import java.util.Map;
import java.util.TreeMap;

/**
 * A symmetric matrix that stores only the cells that were set, keyed by (larger index, smaller
 * index). Setting a cell to null removes it. Iteration visits the stored cells off the diagonal.
 */
public class DESparseSymMatrix<T> implements DESymMatrix<T> {

    private int dim = 0;
    private final TreeMap<IndexPair, T> container = new TreeMap<IndexPair, T>(SparseMatrixElementIterator.ORDER);

    public DESparseSymMatrix() {
    }

    public DESparseSymMatrix(int dim) {
        init(dim);
    }

    @Override
    public MatrixType getMatrixType() {
        return MatrixType.SPARSE;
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
        container.clear();
    }

    private IndexPair key(int i, int j) {
        if (i < 0 || j < 0 || i >= dim || j >= dim)
            throw new IndexOutOfBoundsException("(" + i + ", " + j + ") outside a " + dim + " x " + dim + " matrix");
        return i >= j ? new IndexPair(i, j) : new IndexPair(j, i);
    }

    @Override
    public T get(int i, int j) {
        return container.get(key(i, j));
    }

    @Override
    public void set(int i, int j, T value) {
        if (value == null)
            container.remove(key(i, j));
        else
            container.put(key(i, j), value);
    }

    @Override
    public void clear() {
        container.clear();
    }

    /**
     * The stored cells, keyed by (row, column) with row greater than or equal to column.
     */
    public Map<IndexPair, T> getContainer() {
        return container;
    }

    @Override
    public DEMatrixElementIterator<T> iterator() {
        // The diagonal is not part of the walk, as for dense symmetric matrices.
        TreeMap<IndexPair, T> offDiagonal = new TreeMap<IndexPair, T>(SparseMatrixElementIterator.ORDER);
        for (Map.Entry<IndexPair, T> e : container.entrySet())
            if (e.getKey().getRowIdx() != e.getKey().getColIdx())
                offDiagonal.put(e.getKey(), e.getValue());
        return new SparseMatrixElementIterator<T>(offDiagonal);
    }

    @Override
    public int hashCode() {
        return 31 * dim + container.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null || getClass() != obj.getClass())
            return false;
        DESparseSymMatrix<?> other = (DESparseSymMatrix<?>) obj;
        return dim == other.dim && container.equals(other.container);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " [dim=" + dim + ", container=" + container + "]";
    }
}
