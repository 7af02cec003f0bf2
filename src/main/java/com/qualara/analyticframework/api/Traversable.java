package com.qualara.analyticframework.api;

/**
 * A single-pass sequence of items, read with hasNext() and next().
 */
public interface Traversable<T> {
    boolean hasNext();

    T next();
}
