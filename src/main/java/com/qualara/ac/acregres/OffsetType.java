/*
 * Lists the offset kinds. fromString returns the exactly named constant, or null for unknown or
 * null input.
 */
package com.qualara.ac.acregres;

public enum OffsetType {
    NONE, VARIABLE, VALUE;

    public static OffsetType fromString(String value) {
        for (OffsetType type : OffsetType.values()) {
            if (type.name().equals(value)) {
                return type;
            }
        }
        return null;
    }
}
