package com.qualara.math.statistics;

import com.qualara.math.MissingValue;

import java.util.ArrayList;
import java.util.List;

/**
 * Monotone piecewise cubic Hermite interpolation (Fritsch-Carlson) through a set of knots: the
 * interpolant passes through every knot and keeps the monotonicity of the knot values between
 * them, so an increasing threshold table maps to an increasing curve without overshoot. Arguments
 * below the first or above the last knot get the value of that knot.
 */
public class MonotoneCubicInterpolation {

    /** knot abscissas, strictly increasing */
    private double[] xs = new double[0];
    /** knot values */
    private double[] ys = new double[0];
    /** tangents at the knots */
    private double[] ms = new double[0];

    public MonotoneCubicInterpolation() {
    }

    /**
     * Sets the knots (x[i], y[i]). Pairs are taken in increasing order of x; a pair whose x
     * equals the x of the pair before it is dropped, so the knots are distinct.
     *
     * @return false if the lists are null, of different sizes, or hold a missing value
     */
    public boolean setDistinctThresholdValues(List<Double> x, List<Double> y) {
        if (x == null || y == null || x.size() != y.size()) {
            return false;
        }
        int n = x.size();
        Integer[] order = new Integer[n];
        for (int i = 0; i < n; i++) {
            if (MissingValue.isMissing(x.get(i)) || MissingValue.isMissing(y.get(i))) {
                return false;
            }
            order[i] = i;
        }
        final List<Double> fx = x;
        java.util.Arrays.sort(order, new java.util.Comparator<Integer>() {
            @Override
            public int compare(Integer a, Integer b) {
                return Double.compare(fx.get(a), fx.get(b));
            }
        });
        List<Double> dx = new ArrayList<Double>();
        List<Double> dy = new ArrayList<Double>();
        for (int k = 0; k < n; k++) {
            double xv = x.get(order[k]);
            if (!dx.isEmpty() && dx.get(dx.size() - 1) == xv) {
                continue;
            }
            dx.add(xv);
            dy.add(y.get(order[k]));
        }
        int m = dx.size();
        xs = new double[m];
        ys = new double[m];
        for (int i = 0; i < m; i++) {
            xs[i] = dx.get(i);
            ys[i] = dy.get(i);
        }
        computeTangents();
        return true;
    }

    private void computeTangents() {
        int n = xs.length;
        ms = new double[n];
        if (n < 2) {
            return;
        }
        double[] delta = new double[n - 1];
        for (int i = 0; i < n - 1; i++) {
            delta[i] = (ys[i + 1] - ys[i]) / (xs[i + 1] - xs[i]);
        }
        ms[0] = delta[0];
        ms[n - 1] = delta[n - 2];
        for (int i = 1; i < n - 1; i++) {
            ms[i] = (delta[i - 1] * delta[i] <= 0.0) ? 0.0 : (delta[i - 1] + delta[i]) / 2.0;
        }
        // Fritsch-Carlson limitation of the tangents keeps each piece monotone.
        for (int i = 0; i < n - 1; i++) {
            if (delta[i] == 0.0) {
                ms[i] = 0.0;
                ms[i + 1] = 0.0;
                continue;
            }
            double a = ms[i] / delta[i];
            double b = ms[i + 1] / delta[i];
            if (a < 0.0) {
                ms[i] = 0.0;
                a = 0.0;
            }
            if (b < 0.0) {
                ms[i + 1] = 0.0;
                b = 0.0;
            }
            double h = a * a + b * b;
            if (h > 9.0) {
                double t = 3.0 / Math.sqrt(h);
                ms[i] = t * a * delta[i];
                ms[i + 1] = t * b * delta[i];
            }
        }
    }

    /**
     * @return the interpolated value at x; missing if x is missing or no knots are set
     */
    public double calcMonotoneCubicInterpolation(double x) {
        int n = xs.length;
        if (n == 0 || MissingValue.isMissing(x)) {
            return MissingValue.getMissing();
        }
        if (n == 1 || x <= xs[0]) {
            return ys[0];
        }
        if (x >= xs[n - 1]) {
            return ys[n - 1];
        }
        int i = 0;
        while (i < n - 2 && x >= xs[i + 1]) {
            i++;
        }
        double h = xs[i + 1] - xs[i];
        double t = (x - xs[i]) / h;
        double t2 = t * t;
        double t3 = t2 * t;
        double h00 = 2 * t3 - 3 * t2 + 1;
        double h10 = t3 - 2 * t2 + t;
        double h01 = -2 * t3 + 3 * t2;
        double h11 = t3 - t2;
        return h00 * ys[i] + h10 * h * ms[i] + h01 * ys[i + 1] + h11 * h * ms[i + 1];
    }
}
