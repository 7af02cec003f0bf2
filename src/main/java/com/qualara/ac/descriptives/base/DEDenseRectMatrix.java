/*
 * Keeps a rectangular matrix of optional values in one flat Object array, row after row. init
 * fixes the shape and replaces the array, index checks bounds and maps a cell to its slot, and
 * get, set and the iterator all go through that slot layout. equals and hashCode compare the shape
 * as well as the cells.
 */
package com.qualara.ac.descriptives.base;

import com.qualara.ac.acbase.Tuple3;

import java.util.Arrays;
import java.util.NoSuchElementException;

/**
 * A rectangular matrix that keeps every cell in one row-major array. Iteration visits all cells
 * row by row, empty cells included (their value is null).
 */
public class DEDenseRectMatrix<T> implements DERectMatrix<T> {

    private int numRows = 0;
    private int numCols = 0;
    /**
     * Starts as a 0 x 0 matrix, so a matrix made by the no-argument constructor iterates over
     * nothing until init is called.
     */
    private Object[] cells = new Object[0];

    public DEDenseRectMatrix() {
    }

    public DEDenseRectMatrix(int numRows, int numCols) {
        init(numRows, numCols);
    }

    @Override
    public MatrixType getMatrixType() {
        return MatrixType.DENSE;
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
        if (numRows < 0 || numCols < 0)
            throw new IllegalArgumentException("Negative matrix shape " + numRows + " x " + numCols);
        this.numRows = numRows;
        this.numCols = numCols;
        // A new array drops every earlier value; 3 x 4 gives 12 null cells.
        this.cells = new Object[numRows * numCols];
    }

    private int index(int i, int j) {
        if (i < 0 || j < 0 || i >= numRows || j >= numCols)
            throw new IndexOutOfBoundsException("(" + i + ", " + j + ") outside a " + numRows + " x " + numCols
                    + " matrix");
        // Row-major slot: (1, 2) in a 3 x 4 matrix is 1 * 4 + 2 = 6.
        return i * numCols + j;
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
        return new DEMatrixElementIterator<T>() {
            // The same tuple is filled and returned on every call, so a caller that keeps cells
            // must copy them first, as writeCells in DESerializationUtils does.
            private final Tuple3<Integer, Integer, T> tuple3 = new Tuple3<Integer, Integer, T>(null, null, null);
            private int next = 0;

            @Override
            public boolean hasNext() {
                // With zero rows or columns this is false at once, so next never divides by a zero
                // numCols.
                return next < numRows * numCols;
            }

            @SuppressWarnings("unchecked")
            @Override
            public Tuple3<Integer, Integer, T> next() {
                if (!hasNext())
                    throw new NoSuchElementException();
                // Row and column come back from the flat position: position 6 with 4 columns is
                // row 1, column 2.
                tuple3.first = next / numCols;
                tuple3.second = next % numCols;
                tuple3.third = (T) cells[next];
                next++;
                return tuple3;
            }

            @Override
            public void remove() {
                throw new UnsupportedOperationException();
            }

            @Override
            public void rewind() {
                next = 0;
            }
        };
    }

    @Override
    public int hashCode() {
        // The shape takes part, so a 2 x 3 and a 3 x 2 matrix with equal cell arrays still hash
        // differently (2015 and 2945 before the cells' hash is added).
        return 31 * (31 * numRows + numCols) + Arrays.hashCode(cells);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null || getClass() != obj.getClass())
            return false;
        DEDenseRectMatrix<?> other = (DEDenseRectMatrix<?>) obj;
        return numRows == other.numRows && numCols == other.numCols && Arrays.equals(cells, other.cells);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " [numRows=" + numRows + ", numCols=" + numCols + ", cells="
                + Arrays.toString(cells) + "]";
    }
}
