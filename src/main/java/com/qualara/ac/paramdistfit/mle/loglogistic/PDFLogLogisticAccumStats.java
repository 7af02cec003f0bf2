/*
 * Supplies the standard logistic functions at the standardized log time w, and the location-scale
 * accumulator turns them into each record's log-likelihood, gradient and Hessian. Survival,
 * density, hazard and their derivatives all come from one logistic value, and the log terms go
 * through softplus, so a large |w| neither overflows nor loses them.
 */
package com.qualara.ac.paramdistfit.mle.loglogistic;

import com.qualara.ac.paramdistfit.mle.PDFLocationScaleAccumStats;

/**
 * The log-logistic distribution on the transformed scale: the log time is logistic with location
 * mu and scale sigma = tau^2.
 */
public class PDFLogLogisticAccumStats extends PDFLocationScaleAccumStats {

    public PDFLogLogisticAccumStats() {
    }

    public PDFLogLogisticAccumStats(double[] estParams, int accumStatsIndicator, boolean hasTruncation) {
        super(estParams, accumStatsIndicator, hasTruncation);
    }

    /** e^w / (1 + e^w), computed without overflow. */
    private static double logistic(double w) {
        // Each branch exponentiates only a number at or below zero, so Math.exp never exceeds 1;
        // at w = 0 the first branch gives 0.5.
        return w >= 0 ? 1 / (1 + Math.exp(-w)) : Math.exp(w) / (1 + Math.exp(w));
    }

    /** ln(1 + e^w), computed without overflow. */
    private static double softplus(double w) {
        return w > 0 ? w + Math.log1p(Math.exp(-w)) : Math.log1p(Math.exp(w));
    }

    @Override
    protected double lnSurvival(double w) {
        return -softplus(w);
    }

    @Override
    protected double survival(double w) {
        return 1 - logistic(w);
    }

    @Override
    protected double density(double w) {
        double h = logistic(w);
        return h * (1 - h);
    }

    @Override
    protected double hazard(double w) {
        // f0/S0 = h(1 - h)/(1 - h), so the hazard is the logistic value itself; at w = 0 it is
        // 0.5, the density 0.25 and lnSurvival -ln 2.
        return logistic(w);
    }

    @Override
    protected double hazardDeriv(double w) {
        double h = logistic(w);
        return h * (1 - h);
    }

    @Override
    protected double lnDensity(double w) {
        return w - 2 * softplus(w);
    }

    @Override
    protected double lnDensityDeriv(double w) {
        return 1 - 2 * logistic(w);
    }

    @Override
    protected double lnDensityDeriv2(double w) {
        double h = logistic(w);
        return -2 * h * (1 - h);
    }
}
