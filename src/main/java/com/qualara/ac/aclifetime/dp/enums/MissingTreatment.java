package com.qualara.ac.aclifetime.dp.enums;

/**
 * What a missing group, stratum or predictor value does to its record: drop it, or keep it as a
 * category of its own.
 */
public enum MissingTreatment {
    DISCARD,
    TREATASNEW;

    /**
     * Matches the constant names case-insensitively; an unknown or null name returns null.
     */
    public static MissingTreatment fromString(String name) {
        for (MissingTreatment type : values()) {
            if (type.name().equalsIgnoreCase(name)) {
                return type;
            }
        }
        return null;
    }
}
