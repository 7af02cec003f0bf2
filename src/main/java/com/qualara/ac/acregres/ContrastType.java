/*
 * Enumerates contrast kinds. fromString returns the constant whose name matches exactly, or null
 * for no match or null input. allStringValues gives every name in declaration order, and
 * fromString accepts each of them back.
 */
package com.qualara.ac.acregres;

public enum ContrastType {
    NONE,
    SIMPLE,
    DEVIATION,
    HELMERT,
    DIFFERENCE,
    REPEATED,
    POLYNOMIAL,
    PAIRWISE;

    public static ContrastType fromString(String value) {
        for (ContrastType type : ContrastType.values()) {
            if (type.name().equals(value)) {
                return type;
            }
        }
        return null;
    }

    public static String[] allStringValues() {
        ContrastType[] values = ContrastType.values();
        String[] result = new String[values.length];
        int i = 0;
        for (ContrastType v : values) {
            result[i] = v.toString();
            i++;
        }
        return result;
    }
}
