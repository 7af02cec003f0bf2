package com.qualara.ac.km.enums;

/**
 * The algorithms of the interval-censored (Turnbull) fit.
 */
public enum FitAlgorithmType {
    EM,
    ICM,
    Hybrid;

    /**
     * Matches the constant names case-insensitively; an unknown or null name returns null.
     */
    public static FitAlgorithmType fromString(String name) {
        for (FitAlgorithmType value : values()) {
            if (value.name().equalsIgnoreCase(name)) {
                return value;
            }
        }
        return null;
    }
}
