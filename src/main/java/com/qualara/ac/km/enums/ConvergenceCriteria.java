package com.qualara.ac.km.enums;

/**
 * The convergence criteria of the interval-censored fit.
 */
public enum ConvergenceCriteria {
    PARAMETER,
    LOGLIKEHOOD,
    FENCHEL;

    /**
     * Matches the constant names case-insensitively; an unknown or null name returns null.
     */
    public static ConvergenceCriteria fromString(String name) {
        for (ConvergenceCriteria value : values()) {
            if (value.name().equalsIgnoreCase(name)) {
                return value;
            }
        }
        return null;
    }
}
