package com.qualara.ac.paramdistfit.medianrank;

/**
 * The log-logistic distribution whose log is logistic with location mu and scale sigma:
 * F(t) = 1 / (1 + exp(-(ln t - mu) / sigma)).
 */
public class LogLogisticProbFunction extends ProbFunction {

    @Override
    protected double cumProb(double t) {
        return 1 / (1 + Math.exp(-(Math.log(t) - params[0]) / params[1]));
    }

    @Override
    protected double density(double t) {
        double e = Math.exp(-(Math.log(t) - params[0]) / params[1]);
        return e / (params[1] * t * (1 + e) * (1 + e));
    }
}
