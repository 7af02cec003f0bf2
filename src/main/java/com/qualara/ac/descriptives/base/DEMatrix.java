package com.qualara.ac.descriptives.base;

import com.qualara.ac.acbase.Tuple3;

/**
 * A matrix of statistics (or flags) indexed by field positions. Iterating gives the cells the
 * matrix holds: for a dense matrix every cell of its shape (values may be null), for a sparse
 * matrix only the cells that were set.
 */
public interface DEMatrix<T> extends Iterable<Tuple3<Integer, Integer, T>> {

    MatrixType getMatrixType();

    T get(int i, int j);

    void set(int i, int j, T value);

    /**
     * Removes every value; the shape stays.
     */
    void clear();

    @Override
    DEMatrixElementIterator<T> iterator();
}
