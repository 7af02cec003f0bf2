package com.qualara.ac.tse.transformation;

/**
 * The transformations TransformationFactory can make.
 */
public enum TransformationType {
    /** Natural logarithm; zero, negative and missing values become missing. */
    LOG,
    /** Square root; negative and missing values become missing. */
    SQUARE_ROOT,
    /** First difference: value i minus value i-1; the first value (and any next to a missing one) is missing. */
    DIFFERENCE
}
