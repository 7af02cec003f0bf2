package com.qualara.ac.outputdeprecated.common;

/**
 * Marks the classes of the output component library.
 */
public @interface Copyright {
}
