package com.qualara.ac.output.common;

/**
 * Marks the classes of the output library.
 */
public @interface Copyright {
}
