package com.qualara.utilities.functional;

/**
 * A function of one argument.
 */
public interface Function1<A, R> {
    R apply(A a);
}
