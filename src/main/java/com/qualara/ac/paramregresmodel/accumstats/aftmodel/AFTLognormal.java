package com.qualara.ac.paramregresmodel.accumstats.aftmodel;

import com.qualara.math.statistics.DistributionFunctions;

/**
 * Lognormal accelerated failure-time model: log time is normal, f0 the standard normal density
 * and S0(z) = 1 - Phi(z) = Phi(-z).
 */
public class AFTLognormal extends AFTLocationScale {

    private static final double LOG_SQRT_2PI = 0.5 * Math.log(2 * Math.PI);

    public AFTLognormal(double tolerance, int strataOffset) {
        super(tolerance, strataOffset);
    }

    @Override
    protected double logDensity0(double z) {
        return -0.5 * z * z - LOG_SQRT_2PI;
    }

    @Override
    protected double density0(double z) {
        return Math.exp(logDensity0(z));
    }

    @Override
    protected double density0Deriv(double z) {
        return -z * density0(z);
    }

    @Override
    protected double survivor0(double z) {
        return DistributionFunctions.cdfStdNorm(-z);
    }

    @Override
    protected double logSurvivor0(double z) {
        double s = survivor0(z);
        // Far in the upper tail log S0(z) ~ log f0(z) - log z.
        return s > 0 ? Math.log(s) : logDensity0(z) - Math.log(z);
    }

    @Override
    protected double logDensity0Deriv(double z) {
        return -z;
    }

    @Override
    protected double logDensity0Deriv2(double z) {
        return -1;
    }

    /** -f0(z)/S0(z), minus the standard normal hazard (about -z far in the upper tail). */
    @Override
    protected double logSurvivor0Deriv(double z) {
        double s = survivor0(z);
        return s > 0 ? -density0(z) / s : -z;
    }

    @Override
    protected double logSurvivor0Deriv2(double z) {
        double h = -logSurvivor0Deriv(z);
        // (log S0)'' = -h' with h' = h (h - z) for the normal hazard h.
        return -h * (h - z);
    }

    @Override
    public double getSurvivorFunction(double expT) {
        return survivor0(Math.log(expT));
    }
}
