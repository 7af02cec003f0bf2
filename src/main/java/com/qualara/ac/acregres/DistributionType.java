/*
 * Lists the distribution kinds, UNKNOWN first. fromString maps an exact, case-sensitive constant
 * name to its value and yields null for anything else, null included.
 */
package com.qualara.ac.acregres;

public enum DistributionType {
    UNKNOWN,
    NORMAL,
    BINOMIAL,
    GAMMA,
    INVERSE_GAUSS,
    NEG_BINOMIAL,
    POISSON,
    ORDINAL,
    TWEEDIE,
    NOMINAL;

    public static DistributionType fromString(String value) {
        for (DistributionType type : DistributionType.values()) {
            if (type.name().equals(value)) {
                return type;
            }
        }
        return null;
    }
}
