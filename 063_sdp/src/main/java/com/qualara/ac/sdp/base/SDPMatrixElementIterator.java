package com.qualara.ac.sdp.base;

import com.qualara.ac.acbase.tuple.Tuple3;

import java.util.Iterator;

/**
 * Walks the cells of a SDP matrix as (row, column, value) triples. An iterator may
 * reuse the tuple it returns; rewind starts the walk again.
 */
public interface SDPMatrixElementIterator<T> extends Iterator<Tuple3<Integer, Integer, T>> {

    void rewind();
}
