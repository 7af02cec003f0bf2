package com.qualara.ac.aclifetime.dp.enums;

/**
 * What a record whose status and times disagree becomes: dropped, its status derived from the
 * times, or kept when they conform.
 */
public enum StatusTreatment {
    DISCARDCONFLICTRECORD,
    DERIVATION,
    CONFORMANCE;

    /**
     * Matches the constant names case-insensitively; an unknown or null name returns null.
     */
    public static StatusTreatment fromString(String name) {
        for (StatusTreatment type : values()) {
            if (type.name().equalsIgnoreCase(name)) {
                return type;
            }
        }
        return null;
    }
}
