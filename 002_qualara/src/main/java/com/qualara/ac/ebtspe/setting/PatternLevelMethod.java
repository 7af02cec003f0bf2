package com.qualara.ac.ebtspe.setting;

/**
 * How many pattern levels are searched: until no pattern is frequent, or up to the level given.
 */
public enum PatternLevelMethod {
    AUTOMATIC("automatic"),
    USER_DEFINED("userDefined");

    private final String value;

    private PatternLevelMethod(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }

    /**
     * The constant of the given parameter value; null for an unknown one.
     */
    public static PatternLevelMethod fromString(String value) {
        for (PatternLevelMethod item : values()) {
            if (item.value.equals(value)) {
                return item;
            }
        }
        return null;
    }

    /** The parameter values of all constants. */
    public static String[] allStringValues() {
        String[] result = new String[values().length];
        for (int i = 0; i < result.length; i++) {
            result[i] = values()[i].value;
        }
        return result;
    }
}
