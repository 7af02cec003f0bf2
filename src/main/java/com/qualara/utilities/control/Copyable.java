package com.qualara.utilities.control;

/**
 * Something that can make an independent copy of itself.
 */
public interface Copyable<T> {
    T copy();
}
