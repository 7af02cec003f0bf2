package com.qualara.utilities.functional;

/**
 * A function of no argument, e.g. a deferred computation.
 */
public interface Function0<R> {
    R apply();
}
