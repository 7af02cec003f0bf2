package com.qualara.ac.ebtspe.setting;

import com.qualara.ac.ebtspe.base.Utility;

/**
 * The transformation of the time intervals before they are cut: none, log, square root, cube
 * root, or the one that suits the data best.
 */
public enum TransformMethod {
    NONE("none"),
    LOG("log"),
    SQUARE_ROOT("squareRoot"),
    CUBE_ROOT("cubeRoot"),
    AUTOMATIC("automatic");

    private final String value;

    private TransformMethod(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }

    /**
     * The constant of the given parameter value; null for an unknown one.
     */
    public static TransformMethod fromString(String value) {
        return Utility.fromString(TransformMethod.class, value);
    }

    /** The parameter values of all constants. */
    public static String[] allStringValues() {
        return Utility.allStringValues(TransformMethod.class);
    }
}
