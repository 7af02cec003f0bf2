package com.qualara.ac.descriptives.base;

import com.qualara.ac.acbase.Tuple3;

import java.util.Iterator;
import java.util.Map;

/**
 * Walks the stored cells of a sparse matrix in row, then column order. The returned tuple is
 * reused by every call to next.
 */
class SparseMatrixElementIterator<T> implements DEMatrixElementIterator<T> {

    private final Map<IndexPair, T> container;
    private final Tuple3<Integer, Integer, T> tuple3 = new Tuple3<Integer, Integer, T>(null, null, null);
    private Iterator<Map.Entry<IndexPair, T>> it;

    SparseMatrixElementIterator(Map<IndexPair, T> container) {
        this.container = container;
        this.it = container.entrySet().iterator();
    }

    @Override
    public boolean hasNext() {
        return it.hasNext();
    }

    @Override
    public Tuple3<Integer, Integer, T> next() {
        Map.Entry<IndexPair, T> entry = it.next();
        tuple3.first = entry.getKey().getRowIdx();
        tuple3.second = entry.getKey().getColIdx();
        tuple3.third = entry.getValue();
        return tuple3;
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void rewind() {
        it = container.entrySet().iterator();
    }

    /**
     * Orders index pairs by row, then column, so sparse matrices iterate like dense ones.
     */
    static final java.util.Comparator<IndexPair> ORDER = new java.util.Comparator<IndexPair>() {
        @Override
        public int compare(IndexPair a, IndexPair b) {
            if (a.getRowIdx() != b.getRowIdx())
                return a.getRowIdx() < b.getRowIdx() ? -1 : 1;
            return a.getColIdx() < b.getColIdx() ? -1 : (a.getColIdx() == b.getColIdx() ? 0 : 1);
        }
    };
}
