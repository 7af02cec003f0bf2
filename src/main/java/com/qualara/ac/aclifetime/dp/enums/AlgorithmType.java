package com.qualara.ac.aclifetime.dp.enums;

/**
 * The non-parametric lifetime algorithms.
 */
public enum AlgorithmType {
    AUTO,
    KM,
    LIFETABLE,
    LEFTCENSORED,
    INTERVALCENSORED,
    RECURRENT;

    /**
     * Matches the constant names case-insensitively; an unknown or null name returns null.
     */
    public static AlgorithmType fromString(String name) {
        for (AlgorithmType type : values()) {
            if (type.name().equalsIgnoreCase(name)) {
                return type;
            }
        }
        return null;
    }
}
