package com.qualara.math.statistics;

import com.qualara.math.MissingValue;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Outlier scores of a set of values.
 */
public final class OutlierDetectionAlgorithms {

    /** 1 / 0.6745: makes the median absolute deviation a consistent estimate of the normal sd */
    private static final double MAD_SCALE = 1.4826;
    /** sqrt(pi/2): makes the mean absolute deviation a consistent estimate of the normal sd */
    private static final double MEANAD_SCALE = 1.253314;

    private OutlierDetectionAlgorithms() {
    }

    /**
     * Modified z-scores (Iglewicz and Hoaglin) of weighted values: (x - median) / (1.4826 * MAD),
     * the median and the median absolute deviation (MAD) being weighted. When the MAD is 0 the
     * mean absolute deviation scaled by 1.253314 is used instead; when that is 0 too every score
     * is 0. Values or weights that are missing, and non-positive weights, give a missing score
     * and do not enter the median.
     *
     * @param values the values
     * @param weights the weights (null: every weight is 1)
     * @return one score per value
     */
    public static double[] modifiedZScore(List<Double> values, List<Double> weights) {
        int n = values.size();
        double[] result = new double[n];
        double[] x = new double[n];
        double[] w = new double[n];
        boolean[] valid = new boolean[n];
        int nValid = 0;
        for (int i = 0; i < n; i++) {
            Double v = values.get(i);
            Double wt = weights == null ? Double.valueOf(1.0) : weights.get(i);
            valid[i] = !MissingValue.isMissing(v) && !MissingValue.isMissing(wt) && wt > 0.0;
            if (valid[i]) {
                x[nValid] = v;
                w[nValid] = wt;
                nValid++;
            }
        }
        if (nValid == 0) {
            Arrays.fill(result, MissingValue.getMissing());
            return result;
        }
        double[] xv = Arrays.copyOf(x, nValid);
        double[] wv = Arrays.copyOf(w, nValid);
        double median = weightedMedian(xv, wv);
        double[] dev = new double[nValid];
        double sumW = 0.0;
        double sumWDev = 0.0;
        for (int i = 0; i < nValid; i++) {
            dev[i] = Math.abs(xv[i] - median);
            sumW += wv[i];
            sumWDev += wv[i] * dev[i];
        }
        double mad = weightedMedian(dev, wv);
        double denom = MAD_SCALE * mad;
        if (denom == 0.0) {
            denom = MEANAD_SCALE * (sumWDev / sumW);
        }
        for (int i = 0; i < n; i++) {
            if (!valid[i]) {
                result[i] = MissingValue.getMissing();
            } else if (denom == 0.0) {
                result[i] = 0.0;
            } else {
                result[i] = (values.get(i) - median) / denom;
            }
        }
        return result;
    }

    /**
     * Weighted median: the smallest value at which the cumulative weight reaches half of the total;
     * when it reaches exactly half, the mean of that value and the next one.
     */
    static double weightedMedian(final double[] x, double[] w) {
        int n = x.length;
        Integer[] order = new Integer[n];
        double total = 0.0;
        for (int i = 0; i < n; i++) {
            order[i] = i;
            total += w[i];
        }
        Arrays.sort(order, new Comparator<Integer>() {
            @Override
            public int compare(Integer a, Integer b) {
                return Double.compare(x[a], x[b]);
            }
        });
        double half = total / 2.0;
        double cum = 0.0;
        for (int k = 0; k < n; k++) {
            cum += w[order[k]];
            if (Math.abs(cum - half) <= 1.0e-12 * total && k + 1 < n) {
                return (x[order[k]] + x[order[k + 1]]) / 2.0;
            }
            if (cum > half) {
                return x[order[k]];
            }
        }
        return x[order[n - 1]];
    }
}
