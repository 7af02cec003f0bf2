package com.qualara.ac.aclifetime.dp.binning;

import java.util.Arrays;

/**
 * The intervals of a life table, given by ascending cut points p0 < p1 < ... < pn-1: interval 0
 * is [0, p0), interval i is [pi-1, pi), and the last one, [pn-1, +inf), is open. There are n + 1
 * intervals.
 */
public abstract class Binning {

    protected double[] points = new double[0];

    /**
     * The cut points, ascending.
     */
    public double[] getPoints() {
        return points;
    }

    /**
     * The number of intervals, one more than the number of cut points.
     */
    public int Count() {
        return points.length + 1;
    }

    /**
     * The interval holding time: the number of cut points at or below it.
     */
    public int indexOf(double time) {
        int pos = Arrays.binarySearch(points, time);
        // An exact hit starts the interval after the cut point.
        return pos >= 0 ? pos + 1 : -pos - 1;
    }

    public int indexOf(Double time) {
        return indexOf(time.doubleValue());
    }
}
