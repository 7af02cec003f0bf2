package com.qualara.math.statistics;

import com.qualara.math.MissingValue;

/**
 * Powers and tests of numbers used by link functions and data checks. Undefined results are
 * returned as the missing value.
 */
public final class Power {

    private Power() {
    }

    /**
     * x raised to y. Missing if an argument is missing or the power is undefined (a negative base
     * with a non-integer exponent, zero to a negative power).
     */
    public static double pow(double x, double y) {
        if (MissingValue.isMissing(x) || MissingValue.isMissing(y)) {
            return MissingValue.getMissing();
        }
        if (y == 0.0) {
            return 1.0;
        }
        if (x == 0.0 && y < 0.0) {
            return MissingValue.getMissing();
        }
        if (x < 0.0 && !isInteger(y)) {
            return MissingValue.getMissing();
        }
        double r = Math.pow(x, y);
        return Double.isNaN(r) ? MissingValue.getMissing() : r;
    }

    /**
     * x raised to the integer n by repeated squaring. Missing for a missing x or for zero to a
     * negative power.
     */
    public static double pow(double x, int n) {
        if (MissingValue.isMissing(x)) {
            return MissingValue.getMissing();
        }
        if (n == 0) {
            return 1.0;
        }
        if (x == 0.0 && n < 0) {
            return MissingValue.getMissing();
        }
        long e = Math.abs((long) n);
        double base = x;
        double result = 1.0;
        while (e > 0) {
            if ((e & 1L) != 0) {
                result *= base;
            }
            base *= base;
            e >>= 1;
        }
        return n < 0 ? 1.0 / result : result;
    }

    /**
     * @return true if x is a finite whole number
     */
    public static boolean isInteger(double x) {
        return !Double.isNaN(x) && !Double.isInfinite(x) && x == Math.rint(x);
    }

    /**
     * @return true if x is an odd whole number
     */
    public static boolean isOddInteger(double x) {
        return isInteger(x) && Math.abs(Math.IEEEremainder(x, 2.0)) == 1.0;
    }

    /**
     * Tells whether a and b agree to the given number of significant decimal digits: |a - b| &lt;=
     * 10^-digits * max(|a|, |b|). Equal values (also two missing values) always agree.
     */
    public static boolean almostEqual(double a, double b, double digits) {
        if (a == b || (Double.isNaN(a) && Double.isNaN(b))) {
            return true;
        }
        if (Double.isNaN(a) || Double.isNaN(b) || Double.isInfinite(a) || Double.isInfinite(b)) {
            return false;
        }
        double scale = Math.max(Math.abs(a), Math.abs(b));
        return Math.abs(a - b) <= Math.pow(10.0, -digits) * scale;
    }

    /**
     * Same as {@link #almostEqual(double, double, double)} with a whole number of digits.
     */
    public static boolean almostEqual(double a, double b, int digits) {
        return almostEqual(a, b, (double) digits);
    }

    /**
     * Same as {@link #almostEqual(double, double, int)}; a null value equals only null.
     */
    public static boolean almostEqual(Double a, Double b, int digits) {
        if (a == null || b == null) {
            return a == b;
        }
        return almostEqual(a.doubleValue(), b.doubleValue(), (double) digits);
    }
}
