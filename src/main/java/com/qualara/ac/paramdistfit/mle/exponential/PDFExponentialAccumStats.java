package com.qualara.ac.paramdistfit.mle.exponential;

import com.qualara.ac.paramdistfit.mle.weibull.PDFWeibullAccumStats;

/**
 * The exponential distribution on the transformed scale: the Weibull distribution of shape 1, its
 * one parameter mu = ln theta, theta the scale (mean).
 */
public class PDFExponentialAccumStats extends PDFWeibullAccumStats {

    public PDFExponentialAccumStats() {
    }

    public PDFExponentialAccumStats(double[] estParams, int accumStatsIndicator, boolean hasTruncation) {
        super(estParams, accumStatsIndicator, hasTruncation);
    }
}
