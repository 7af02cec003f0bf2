/*
 * Gives the standard smallest extreme value functions at w = (ln t - mu)/sigma for the
 * location-scale accumulator, each in closed form from e^w.
 */
package com.qualara.ac.paramdistfit.mle.weibull;

import com.qualara.ac.paramdistfit.mle.PDFLocationScaleAccumStats;

/**
 * The Weibull distribution on the transformed scale: the log time is smallest extreme value with
 * location mu = ln alpha and scale sigma = 1/beta = tau^2.
 */
public class PDFWeibullAccumStats extends PDFLocationScaleAccumStats {

    public PDFWeibullAccumStats() {
    }

    public PDFWeibullAccumStats(double[] estParams, int accumStatsIndicator, boolean hasTruncation) {
        super(estParams, accumStatsIndicator, hasTruncation);
    }

    @Override
    protected double lnSurvival(double w) {
        return -Math.exp(w);
    }

    @Override
    protected double survival(double w) {
        return Math.exp(-Math.exp(w));
    }

    @Override
    protected double density(double w) {
        return Math.exp(w - Math.exp(w));
    }

    @Override
    protected double hazard(double w) {
        return Math.exp(w);
    }

    /**
     * The hazard e^w is its own derivative; at w = 0 the hazard is 1, and the survival and density
     * are both e^-1 ≈ 0.368.
     */
    @Override
    protected double hazardDeriv(double w) {
        return Math.exp(w);
    }

    @Override
    protected double lnDensity(double w) {
        return w - Math.exp(w);
    }

    @Override
    protected double lnDensityDeriv(double w) {
        return 1 - Math.exp(w);
    }

    @Override
    protected double lnDensityDeriv2(double w) {
        return -Math.exp(w);
    }
}
