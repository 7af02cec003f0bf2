package com.qualara.ac.acbase.collections;

/**
 * A value that can take over the contents of another of its kind, like a C++ assignment operator.
 */
public interface Assignable<T> {

    /**
     * Copies the contents of rhs into this object and returns this object.
     */
    T assign(T rhs);
}
