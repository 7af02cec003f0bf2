package com.qualara.ac.paramdistfit.medianrank;

/**
 * The exponential distribution of scale (mean) theta: F(t) = 1 - exp(-t/theta).
 */
public class ExponentialProbFunction extends ProbFunction {

    @Override
    protected double cumProb(double t) {
        return 1 - Math.exp(-t / params[0]);
    }

    @Override
    protected double density(double t) {
        return Math.exp(-t / params[0]) / params[0];
    }
}
