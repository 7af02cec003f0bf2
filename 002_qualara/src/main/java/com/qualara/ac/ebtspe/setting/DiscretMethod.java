package com.qualara.ac.ebtspe.setting;

/**
 * How a continuous quantity (time interval, event value) is cut into states: by the Persist
 * algorithm, or at the cut points given.
 */
public enum DiscretMethod {
    PERSIST("persist"),
    CUT_POINTS("cutPoints");

    private final String value;

    private DiscretMethod(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }

    /**
     * The constant of the given parameter value; null for an unknown one.
     */
    public static DiscretMethod fromString(String value) {
        for (DiscretMethod item : values()) {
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
