/*
 * Lists the adjustment kinds from LSD to SCHEFFE. fromString maps an exact constant name to its
 * value or returns null. allStringValues returns all names in declaration order, since toString is
 * not overridden.
 */
package com.qualara.ac.acregres;

public enum PAdjustType {
    LSD,
    BONFERRONI,
    SEQ_BONFERRONI,
    SIDAK,
    SEQ_SIDAK,
    TUKEY,
    SCHEFFE;

    public static PAdjustType fromString(String value) {
        for (PAdjustType type : PAdjustType.values()) {
            if (type.name().equals(value)) {
                return type;
            }
        }
        return null;
    }

    public static String[] allStringValues() {
        PAdjustType[] values = PAdjustType.values();
        String[] result = new String[values.length];
        int i = 0;
        for (PAdjustType v : values) {
            result[i] = v.toString();
            i++;
        }
        return result;
    }
}
