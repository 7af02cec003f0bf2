package com.qualara.utilities.functional;

/**
 * An action of no argument and no result, e.g. a completion callback.
 */
public interface Function0Unit {
    void apply();
}
