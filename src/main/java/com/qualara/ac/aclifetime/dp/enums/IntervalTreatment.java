package com.qualara.ac.aclifetime.dp.enums;

/**
 * What records of one subject whose intervals conflict become: dropped, or their times worked out
 * from the interval.
 */
public enum IntervalTreatment {
    DISCARDCONFLICTRECORD,
    DISCOVER;

    /**
     * Matches the constant names case-insensitively; an unknown or null name returns null.
     */
    public static IntervalTreatment fromString(String name) {
        for (IntervalTreatment type : values()) {
            if (type.name().equalsIgnoreCase(name)) {
                return type;
            }
        }
        return null;
    }
}
