package com.qualara.math.statistics;

import com.qualara.math.MissingValue;

import java.util.List;

/**
 * Interpolation of values from threshold tables.
 */
public final class InterpolationAlgorithms {

    private InterpolationAlgorithms() {
    }

    /**
     * Monotone cubic interpolation (see {@link MonotoneCubicInterpolation}) of the table
     * (thresholds[i], values[i]) at x.
     *
     * @return the interpolated value, or missing if the table is invalid or x is missing
     */
    public static double monotoneCubicInterpolation(List<Double> thresholds, List<Double> values, double x) {
        MonotoneCubicInterpolation mono = new MonotoneCubicInterpolation();
        if (!mono.setDistinctThresholdValues(thresholds, values)) {
            return MissingValue.getMissing();
        }
        return mono.calcMonotoneCubicInterpolation(x);
    }
}
