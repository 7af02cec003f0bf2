package com.qualara.ac.ebtspe.setting;

import com.qualara.ac.ebtspe.base.Utility;

/**
 * How many pattern levels are searched: until no pattern is frequent, or up to the level given.
 */
public enum PatternLevelMethod {
    AUTOMATIC("automatic"),
    USER_DEFINED("userDefined");

    private final String value;

    private PatternLevelMethod(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }

    /**
     * The constant of the given parameter value; null for an unknown one.
     */
    public static PatternLevelMethod fromString(String value) {
        return Utility.fromString(PatternLevelMethod.class, value);
    }

    /** The parameter values of all constants. */
    public static String[] allStringValues() {
        return Utility.allStringValues(PatternLevelMethod.class);
    }
}
