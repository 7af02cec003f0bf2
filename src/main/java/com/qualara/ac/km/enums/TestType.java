package com.qualara.ac.km.enums;

/**
 * The group comparison test of interval-censored data: the multiple-imputation test, or a test on the interval midpoints.
 */
public enum TestType {
    MI,
    MIDPOINT;

    /**
     * Matches the constant names case-insensitively; an unknown or null name returns null.
     */
    public static TestType fromString(String name) {
        for (TestType value : values()) {
            if (value.name().equalsIgnoreCase(name)) {
                return value;
            }
        }
        return null;
    }
}
