package com.qualara.ac.outputdeprecated.common.data;

public class DataHelper {

    private static final double TOLERANCE = 1e-12;

    private DataHelper() {
    }

    /**
     * True when value is within 1e-12 of expected; a null value is not equal to anything.
     */
    public static boolean doubleValsEqual(Double value, double expected) {
        return value != null && Math.abs(value - expected) <= TOLERANCE;
    }
}
