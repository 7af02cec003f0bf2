package com.qualara.ac.ebtspe.setting;

import com.qualara.ac.ebtspe.base.Utility;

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
        return Utility.fromString(DiscretMethod.class, value);
    }

    /** The parameter values of all constants. */
    public static String[] allStringValues() {
        return Utility.allStringValues(DiscretMethod.class);
    }
}
