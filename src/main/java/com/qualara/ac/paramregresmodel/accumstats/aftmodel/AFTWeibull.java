package com.qualara.ac.paramregresmodel.accumstats.aftmodel;

/**
 * Weibull accelerated failure-time model: log time is smallest extreme value, f0(z) =
 * exp(z - e^z), S0(z) = exp(-e^z); sigma is the reciprocal of the Weibull shape and exp(mu) the
 * Weibull scale.
 */
public class AFTWeibull extends AFTLocationScale {

    public AFTWeibull(double tolerance, int strataOffset) {
        super(tolerance, strataOffset);
    }

    @Override
    protected double logDensity0(double z) {
        return z - Math.exp(z);
    }

    @Override
    protected double density0(double z) {
        return Math.exp(z - Math.exp(z));
    }

    @Override
    protected double density0Deriv(double z) {
        return density0(z) * (1 - Math.exp(z));
    }

    @Override
    protected double survivor0(double z) {
        return Math.exp(-Math.exp(z));
    }

    @Override
    protected double logSurvivor0(double z) {
        return -Math.exp(z);
    }

    @Override
    protected double logDensity0Deriv(double z) {
        return 1 - Math.exp(z);
    }

    @Override
    protected double logDensity0Deriv2(double z) {
        return -Math.exp(z);
    }

    @Override
    protected double logSurvivor0Deriv(double z) {
        return -Math.exp(z);
    }

    @Override
    protected double logSurvivor0Deriv2(double z) {
        return -Math.exp(z);
    }

    @Override
    public double getSurvivorFunction(double expT) {
        return Math.exp(-expT);
    }
}
