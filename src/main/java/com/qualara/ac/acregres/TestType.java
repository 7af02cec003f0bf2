package com.qualara.ac.acregres;

/**
 * The test statistic reported for model effects and estimated marginal means: F or chi-square,
 * plain or adjusted.
 */
public enum TestType {
    F_TEST,
    CHISQUARE,
    ADJ_F_TEST,
    ADJ_CHISQUARE;

    /**
     * Matches the exact, case-sensitive constant name. Null or unrecognized input returns null
     * rather than throwing.
     */
    public static TestType fromString(String value) {
        for (TestType type : TestType.values()) {
            if (type.name().equals(value)) {
                return type;
            }
        }
        return null;
    }
}
