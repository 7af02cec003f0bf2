/*
 * Gives the standard normal functions at the standardized log time w for the location-scale
 * accumulator. Survival is the normal distribution function at -w, and density, hazard and their
 * derivatives are built from the closed-form log density.
 */
package com.qualara.ac.paramdistfit.mle.lognormal;

import com.qualara.ac.paramdistfit.base.PDFConstants;
import com.qualara.ac.paramdistfit.mle.PDFLocationScaleAccumStats;
import com.qualara.math.statistics.DistributionFunctions;

/**
 * The lognormal distribution on the transformed scale: the log time is normal with mean mu and
 * deviation sigma = tau^2.
 */
public class PDFLogNormalAccumStats extends PDFLocationScaleAccumStats {

    public PDFLogNormalAccumStats() {
    }

    public PDFLogNormalAccumStats(double[] estParams, int accumStatsIndicator, boolean hasTruncation) {
        super(estParams, accumStatsIndicator, hasTruncation);
    }

    @Override
    protected double lnSurvival(double w) {
        return Math.log(survival(w));
    }

    @Override
    protected double survival(double w) {
        return DistributionFunctions.cdfStdNorm(-w);
    }

    @Override
    protected double density(double w) {
        return Math.exp(lnDensity(w));
    }

    @Override
    protected double hazard(double w) {
        return density(w) / survival(w);
    }

    @Override
    protected double hazardDeriv(double w) {
        double h = hazard(w);
        // The normal hazard h = phi/(1 - Phi) has derivative -w h + h^2 = h(h - w); at w = 0, h =
        // 0.3989/0.5 ≈ 0.798 and the derivative is about 0.637.
        return h * (h - w);
    }

    @Override
    protected double lnDensity(double w) {
        return -0.5 * w * w - PDFConstants.halfLn2Pi;
    }

    @Override
    protected double lnDensityDeriv(double w) {
        return -w;
    }

    @Override
    protected double lnDensityDeriv2(double w) {
        return -1;
    }
}
