package com.qualara.ac.km.enums;

/**
 * How the change of the estimates between two iterations of the interval-censored fit is measured.
 */
public enum ConsecutiveEstimatesMethods {
    MAXOFPARAMETERDIFF,
    SUMOFPARAMETERDIFF;

    /**
     * Matches the constant names case-insensitively; an unknown or null name returns null.
     */
    public static ConsecutiveEstimatesMethods fromString(String name) {
        for (ConsecutiveEstimatesMethods value : values()) {
            if (value.name().equalsIgnoreCase(name)) {
                return value;
            }
        }
        return null;
    }
}
