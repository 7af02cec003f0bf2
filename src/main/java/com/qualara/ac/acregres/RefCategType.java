/*
 * Lists LAST_CATEG, FIRST_CATEG and VALUE_CATEG. fromString accepts only an exact name and returns
 * null otherwise. allStringValues returns the three names in declaration order, and fromString
 * maps each of them back.
 */
package com.qualara.ac.acregres;

public enum RefCategType {
    LAST_CATEG, FIRST_CATEG, VALUE_CATEG;

    public static RefCategType fromString(String value) {
        for (RefCategType type : RefCategType.values()) {
            if (type.name().equals(value)) {
                return type;
            }
        }
        return null;
    }

    public static String[] allStringValues() {
        RefCategType[] values = RefCategType.values();
        String[] result = new String[values.length];
        int i = 0;
        for (RefCategType v : values) {
            result[i] = v.toString();
            i++;
        }
        return result;
    }
}
