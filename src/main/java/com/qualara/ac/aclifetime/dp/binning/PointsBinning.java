package com.qualara.ac.aclifetime.dp.binning;

import java.util.Arrays;
import java.util.TreeSet;

/**
 * Intervals cut at given points; repeated points count once.
 */
public class PointsBinning extends Binning {

    public PointsBinning(double[] cutPoints) {
        TreeSet<Double> sorted = new TreeSet<Double>();
        for (double point : cutPoints) {
            sorted.add(point);
        }
        points = new double[sorted.size()];
        int i = 0;
        for (Double point : sorted) {
            points[i++] = point;
        }
    }

    /**
     * Cut points given as numbers of any kind, as a list's toArray() gives them.
     */
    public PointsBinning(Object[] cutPoints) {
        this(toDoubles(cutPoints));
    }

    private static double[] toDoubles(Object[] values) {
        double[] result = new double[values.length];
        for (int i = 0; i < values.length; i++) {
            result[i] = ((Number) values[i]).doubleValue();
        }
        return result;
    }

    @Override
    public String toString() {
        return "PointsBinning" + Arrays.toString(points);
    }
}
