package com.qualara.math;

/**
 * The system-missing value of numeric computations.
 * <p>
 * A numeric result that cannot be computed (no data, undefined function value, failed
 * conversion) is represented by {@link #SYSMIS}, which is NaN: it propagates through arithmetic,
 * is what the data layer produces for non-numeric values, and {@link #isMissing(double)} is the
 * only reliable test for it (NaN never equals itself, so never compare with ==).
 */
public final class MissingValue {

    /** The system-missing value (NaN). */
    public static final double SYSMIS = Double.NaN;

    private MissingValue() {
    }

    /**
     * @return the system-missing value
     */
    public static double getMissing() {
        return SYSMIS;
    }

    /**
     * @return true if value is system-missing (NaN)
     */
    public static boolean isMissing(double value) {
        return Double.isNaN(value);
    }

    /**
     * @return true if value is null or system-missing
     */
    public static boolean isMissing(Double value) {
        return value == null || Double.isNaN(value.doubleValue());
    }
}
