/*
 * Stores a rectangular matrix sparsely, in a TreeMap keyed by (row, column). The map uses the
 * shared row-then-column comparator, so its iterator walks cells in row-major order. init sets the
 * shape and drops every cell. get and set check bounds through key, and set with null removes a
 * cell, so the map holds only non-null values. equals and hashCode combine the shape with the
 * stored cells.
 */
package com.qualara.ac.descriptives.base;

import java.util.Map;
import java.util.TreeMap;

/**
 * A rectangular matrix that stores only the cells that were set. Setting a cell to null removes
 * it. Iteration visits the stored cells row by row.
 */
public class DESparseRectMatrix<T> implements DERectMatrix<T> {

    private int numRows = 0;
    private int numCols = 0;
    /**
     * Ordered by SparseMatrixElementIterator.ORDER, so (0, 5) comes before (1, 0). Because set
     * never stores null, every entry is a cell that was set.
     */
    private final TreeMap<IndexPair, T> container = new TreeMap<IndexPair, T>(SparseMatrixElementIterator.ORDER);

    public DESparseRectMatrix() {
    }

    public DESparseRectMatrix(int numRows, int numCols) {
        init(numRows, numCols);
    }

    @Override
    public MatrixType getMatrixType() {
        return MatrixType.SPARSE;
    }

    @Override
    public int getNumRows() {
        return numRows;
    }

    @Override
    public int getNumCols() {
        return numCols;
    }

    @Override
    public void init(int numRows, int numCols) {
        // A zero row or column count is allowed; it gives a matrix where every key call throws.
        if (numRows < 0 || numCols < 0)
            throw new IllegalArgumentException("Negative matrix shape " + numRows + " x " + numCols);
        this.numRows = numRows;
        this.numCols = numCols;
        // Cells are dropped even when the shape is unchanged, so no cell from an older shape can
        // stay outside the new bounds.
        container.clear();
    }

    private IndexPair key(int i, int j) {
        // Bounds are checked before the map is read. A cell outside the shape throws, while an
        // unset cell inside it gives null.
        if (i < 0 || j < 0 || i >= numRows || j >= numCols)
            throw new IndexOutOfBoundsException("(" + i + ", " + j + ") outside a " + numRows + " x " + numCols
                    + " matrix");
        return new IndexPair(i, j);
    }

    @Override
    public T get(int i, int j) {
        return container.get(key(i, j));
    }

    @Override
    public void set(int i, int j, T value) {
        // Removing on null makes a removed cell look exactly like one never set, and keeps null
        // out of the map for equals and hashCode.
        if (value == null)
            container.remove(key(i, j));
        else
            container.put(key(i, j), value);
    }

    @Override
    public void clear() {
        // Unlike init, this keeps the shape.
        container.clear();
    }

    /**
     * The stored cells, keyed by (row, column).
     */
    public Map<IndexPair, T> getContainer() {
        return container;
    }

    @Override
    public DEMatrixElementIterator<T> iterator() {
        return new SparseMatrixElementIterator<T>(container);
    }

    @Override
    public int hashCode() {
        // Agrees with equals: the same shape and the same stored cells give the same hash. For
        // example, an empty 2 x 3 matrix gives 31 * (62 + 3) + 0 = 2015.
        return 31 * (31 * numRows + numCols) + container.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null || getClass() != obj.getClass())
            return false;
        DESparseRectMatrix<?> other = (DESparseRectMatrix<?>) obj;
        return numRows == other.numRows && numCols == other.numCols && container.equals(other.container);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " [numRows=" + numRows + ", numCols=" + numCols + ", container="
                + container + "]";
    }
}
