package com.qualara.ac.paramdistfit.medianrank;

/**
 * The Weibull distribution of scale alpha and shape beta: F(t) = 1 - exp(-(t/alpha)^beta).
 */
public class WeibullProbFunction extends ProbFunction {

    @Override
    protected double cumProb(double t) {
        return 1 - Math.exp(-Math.pow(t / params[0], params[1]));
    }

    @Override
    protected double density(double t) {
        double g = Math.pow(t / params[0], params[1]);
        return params[1] / t * g * Math.exp(-g);
    }
}
