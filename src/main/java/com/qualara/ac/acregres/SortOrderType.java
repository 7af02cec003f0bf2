package com.qualara.ac.acregres;

/**
 * The order in which the categories of a factor are sorted before they are coded.
 */
public enum SortOrderType {
    ASCENDING,
    DESCENDING;

    /**
     * Matches the exact, case-sensitive constant name. Null or unrecognized input returns null
     * rather than throwing.
     */
    public static SortOrderType fromString(String value) {
        for (SortOrderType type : SortOrderType.values()) {
            if (type.name().equals(value)) {
                return type;
            }
        }
        return null;
    }
}
