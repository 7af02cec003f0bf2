package com.qualara.ac.paramdistfit.enums;

/**
 * How the median ranks are computed: Bernard's approximation (i - 0.3) / (n + 0.4), or the median of the beta distribution of the i-th order statistic.
 */
public enum MethodToObtainMedianRank {
    BERNARD,
    BETAFDISTRIBUTION;

    /**
     * Matches the constant names case-insensitively; an unknown or null name returns null.
     */
    public static MethodToObtainMedianRank fromString(String name) {
        for (MethodToObtainMedianRank value : values()) {
            if (value.name().equalsIgnoreCase(name)) {
                return value;
            }
        }
        return null;
    }
}
