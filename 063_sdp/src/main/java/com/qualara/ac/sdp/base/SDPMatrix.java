package com.qualara.ac.sdp.base;

import com.qualara.ac.acbase.tuple.Tuple3;

/**
 * A matrix of statistics (or flags) indexed by field positions. Iterating gives the cells the
 * matrix holds: for a dense matrix every cell of its shape (values may be null), for a sparse
 * matrix only the cells that were set.
 */
public interface SDPMatrix<T> extends Iterable<Tuple3<Integer, Integer, T>> {

    MatrixType getMatrixType();

    T get(int i, int j);

    void set(int i, int j, T value);

    /**
     * Removes every value; the shape stays.
     */
    void clear();

    @Override
    SDPMatrixElementIterator<T> iterator();
}
