package com.qualara.ac.emmeans.settings;

/**
 * The value a covariate of an estimated marginal means term is fixed at: its mean or a given
 * value.
 */
public enum ConstantType {
    MEAN,
    VALUE;

    /**
     * Exact, case-sensitive match on the constant name. Unknown or null input returns null.
     */
    public static ConstantType fromString(String value) {
        for (ConstantType type : values()) {
            if (type.name().equals(value)) {
                return type;
            }
        }
        return null;
    }

    /**
     * Returns the names in declaration order, one per constant.
     */
    public static String[] allStringValues() {
        ConstantType[] values = values();
        String[] result = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            result[i] = values[i].toString();
        }
        return result;
    }
}
