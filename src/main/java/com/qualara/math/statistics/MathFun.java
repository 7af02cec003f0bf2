package com.qualara.math.statistics;

import com.qualara.math.MissingValue;

import org.apache.commons.math3.special.Gamma;

/**
 * Small numeric helpers: BLAS-like vector operations (with offsets and strides, as in the
 * Fortran originals), norms of differences used by the convergence checks of the optimizers,
 * and a few special functions.
 */
public final class MathFun {

    private MathFun() {
    }

    /**
     * Copies src into the first src.length entries of dst.
     *
     * @return false (and nothing copied) if either array is null or dst is shorter than src
     */
    public static boolean dCopy(double[] src, double[] dst) {
        if (src == null || dst == null || dst.length < src.length) {
            return false;
        }
        System.arraycopy(src, 0, dst, 0, src.length);
        return true;
    }

    /**
     * Dot product of n elements of x and y: sum of x[offX + i*incX] * y[offY + i*incY].
     */
    public static double dDot(int n, double[] x, int offX, int incX, double[] y, int offY, int incY) {
        double sum = 0.0;
        int ix = offX;
        int iy = offY;
        for (int i = 0; i < n; i++) {
            sum += x[ix] * y[iy];
            ix += incX;
            iy += incY;
        }
        return sum;
    }

    /**
     * Euclidean norm of n elements of x taken from off with stride inc, computed with scaling so
     * that large or small values neither overflow nor underflow.
     */
    public static double dNrm2(int n, double[] x, int off, int inc) {
        double scale = 0.0;
        double ssq = 1.0;
        int ix = off;
        for (int i = 0; i < n; i++) {
            double v = x[ix];
            if (v != 0.0) {
                double a = Math.abs(v);
                if (scale < a) {
                    double r = scale / a;
                    ssq = 1.0 + ssq * r * r;
                    scale = a;
                } else {
                    double r = a / scale;
                    ssq += r * r;
                }
            }
            ix += inc;
        }
        return scale * Math.sqrt(ssq);
    }

    /**
     * y := a*x + y over n elements (BLAS daxpy).
     */
    public static void daxpy(int n, double a, double[] x, int offX, int incX, double[] y, int offY, int incY) {
        int ix = offX;
        int iy = offY;
        for (int i = 0; i < n; i++) {
            y[iy] += a * x[ix];
            ix += incX;
            iy += incY;
        }
    }

    /**
     * Replaces a value that is too close to zero to divide by: a value whose magnitude is below
     * tol becomes tol with the value's sign (zero becomes +tol).
     */
    public static double replaceIfSmall(double value, double tol) {
        if (Math.abs(value) < tol) {
            return value < 0.0 ? -tol : tol;
        }
        return value;
    }

    /**
     * Sum of absolute differences of a and b (L1 norm of a - b) over the shorter length.
     */
    public static double vNrm1Diff(double[] a, double[] b) {
        int n = Math.min(a.length, b.length);
        double sum = 0.0;
        for (int i = 0; i < n; i++) {
            sum += Math.abs(a[i] - b[i]);
        }
        return sum;
    }

    /**
     * Largest relative difference |a[i] - b[i]| / |b[i]|, b being the reference (previous)
     * vector; a zero reference element is replaced by denomIncr.
     */
    public static double vMaxRelDiff(double[] a, double[] b, double denomIncr) {
        int n = Math.min(a.length, b.length);
        double max = 0.0;
        for (int i = 0; i < n; i++) {
            double denom = Math.abs(b[i]);
            if (denom == 0.0) {
                denom = denomIncr;
            }
            double rel = Math.abs(a[i] - b[i]) / denom;
            if (rel > max) {
                max = rel;
            }
        }
        return max;
    }

    /**
     * Compares two doubles, treating values that agree to about 12 significant digits as equal.
     *
     * @return -1, 0 or 1 as a is less than, about equal to, or greater than b
     */
    public static int compareDoubles(double a, double b) {
        double diff = a - b;
        double scale = Math.max(Math.abs(a), Math.abs(b));
        if (Math.abs(diff) <= 1.0e-12 * Math.max(scale, 1.0e-300) || a == b) {
            return 0;
        }
        return diff < 0.0 ? -1 : 1;
    }

    /**
     * Digamma function (derivative of log gamma); missing for missing input.
     */
    public static double digamma(double x) {
        if (MissingValue.isMissing(x)) {
            return MissingValue.getMissing();
        }
        return Gamma.digamma(x);
    }

    /**
     * Trigamma function (second derivative of log gamma); missing for missing input.
     */
    public static double trigamma(double x) {
        if (MissingValue.isMissing(x)) {
            return MissingValue.getMissing();
        }
        return Gamma.trigamma(x);
    }

    /**
     * Covariance of the powered exponential spatial model at distance h: sigmaSq *
     * exp(-(h/theta)^order) for h &gt; 0, and sigmaSq + tauSq (the nugget) at h = 0.
     *
     * @return missing if an argument is missing, h is negative or theta is not positive
     */
    public static double modelParamsCovar(double h, double sigmaSq, double theta, double tauSq, double order) {
        if (MissingValue.isMissing(h) || MissingValue.isMissing(sigmaSq) || MissingValue.isMissing(theta)
                || MissingValue.isMissing(tauSq) || MissingValue.isMissing(order) || h < 0.0 || theta <= 0.0) {
            return MissingValue.getMissing();
        }
        if (h == 0.0) {
            return sigmaSq + tauSq;
        }
        return sigmaSq * Math.exp(-Math.pow(h / theta, order));
    }
}
