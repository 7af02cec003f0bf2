package com.qualara.ac.paramdistfit.enums;

/**
 * The lifetime distributions fitted; AUTO fits each and selects one.
 */
public enum DistributionType {
    AUTO,
    WEIBULL,
    EXPONENTIAL,
    LOGNORMAL,
    LOGLOGISTIC;

    /**
     * Matches the constant names case-insensitively; an unknown or null name returns null.
     */
    public static DistributionType fromString(String name) {
        for (DistributionType value : values()) {
            if (value.name().equalsIgnoreCase(name)) {
                return value;
            }
        }
        return null;
    }
}
