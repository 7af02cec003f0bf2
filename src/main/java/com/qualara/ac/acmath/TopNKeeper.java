package com.qualara.ac.acmath;

import java.util.Comparator;

/**
 * Keeps the first n values in the order of a comparator; see
 * {@link com.qualara.ac.acmath.util.TopNKeeper}.
 *
 * @param <T> type of the values
 */
public class TopNKeeper<T> extends com.qualara.ac.acmath.util.TopNKeeper<T> {

    /**
     * Creates a keeper of at most n values ordered by comparator.
     */
    public TopNKeeper(int n, Comparator<T> comparator) {
        super(n, comparator);
    }
}
