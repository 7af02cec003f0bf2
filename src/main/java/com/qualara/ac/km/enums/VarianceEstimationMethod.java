package com.qualara.ac.km.enums;

/**
 * How the variance of the interval-censored survival estimates is computed.
 */
public enum VarianceEstimationMethod {
    GeneralizedGreenwood,
    HessianMaxtrixInversion;

    /**
     * Matches the constant names case-insensitively; an unknown or null name returns null.
     */
    public static VarianceEstimationMethod fromString(String name) {
        for (VarianceEstimationMethod value : values()) {
            if (value.name().equalsIgnoreCase(name)) {
                return value;
            }
        }
        return null;
    }
}
