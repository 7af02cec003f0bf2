package com.qualara.ac.aclifetime.dp.binning;

/**
 * Intervals of equal width step from start up to max: the cut points are start + step,
 * start + 2 step, ..., up to max (max itself is the last cut point when it falls on a step).
 */
public class RangeBinning extends Binning {

    public RangeBinning(double start, double max, double step) {
        int n = (int) Math.floor((max - start) / step + 1e-9);
        points = new double[Math.max(n, 0)];
        for (int i = 0; i < points.length; i++) {
            points[i] = start + (i + 1) * step;
        }
    }
}
