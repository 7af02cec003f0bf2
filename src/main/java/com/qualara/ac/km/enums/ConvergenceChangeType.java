package com.qualara.ac.km.enums;

/**
 * Whether the convergence criteria of the interval-censored fit are absolute or relative changes.
 */
public enum ConvergenceChangeType {
    ABSOLUTE,
    RELATIVE;

    /**
     * Matches the constant names case-insensitively; an unknown or null name returns null.
     */
    public static ConvergenceChangeType fromString(String name) {
        for (ConvergenceChangeType value : values()) {
            if (value.name().equalsIgnoreCase(name)) {
                return value;
            }
        }
        return null;
    }
}
