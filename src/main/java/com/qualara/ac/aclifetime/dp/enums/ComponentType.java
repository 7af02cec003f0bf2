package com.qualara.ac.aclifetime.dp.enums;

/**
 * The lifetime component a data preparation runs for: non-parametric distributions (Kaplan-Meier,
 * life table), parametric distribution fitting, parametric regression.
 */
public enum ComponentType {
    NPDF,
    PDF,
    PRM;

    /**
     * Matches the constant names case-insensitively; an unknown or null name returns null.
     */
    public static ComponentType fromString(String name) {
        for (ComponentType type : values()) {
            if (type.name().equalsIgnoreCase(name)) {
                return type;
            }
        }
        return null;
    }
}
