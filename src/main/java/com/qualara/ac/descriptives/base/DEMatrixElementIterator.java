package com.qualara.ac.descriptives.base;

import com.qualara.ac.acbase.Tuple3;

import java.util.Iterator;

/**
 * Walks the cells of a descriptives matrix as (row, column, value) triples. An iterator may
 * reuse the tuple it returns; rewind starts the walk again.
 */
public interface DEMatrixElementIterator<T> extends Iterator<Tuple3<Integer, Integer, T>> {

    void rewind();
}
