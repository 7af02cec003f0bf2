/*
 * Computes the likelihood ratio statistic of two groups against their pooled fit, with its
 * chi-square tail probability, once at construction and then only exposes them. The exponential
 * counts one parameter and every other distribution counts two.
 */
package com.qualara.ac.paramdistfit.model;

import com.qualara.ac.acbase.tuple.DDPair;
import com.qualara.ac.acbase.tuple.IIPair;
import com.qualara.ac.paramdistfit.enums.DistributionType;
import com.qualara.math.statistics.DistributionFunctions;

/**
 * The likelihood ratio test of whether two groups fitted with the same distribution share its
 * parameters: 2 (LL1 + LL2 - LL of the pooled groups), chi-square with as many degrees of freedom
 * as the distribution has parameters.
 */
public class PDFGroupComparisonStats {

    private final IIPair groups;
    private final DDPair groupLogLikelihoods;
    private final double pooledLogLikelihood;
    private final DistributionType distribution;
    private final double chiSquare;
    private final int df;
    private final double significance;

    public PDFGroupComparisonStats(IIPair groups, DDPair groupLogLikelihoods, double pooledLogLikelihood,
            DistributionType distribution) {
        this.groups = groups;
        this.groupLogLikelihoods = groupLogLikelihoods;
        this.pooledLogLikelihood = pooledLogLikelihood;
        this.distribution = distribution;
        // For example, LL1 = -10, LL2 = -12 and a pooled -25 give 2 (-22 + 25) = 6.
        this.chiSquare = 2 * (groupLogLikelihoods.first + groupLogLikelihoods.second - pooledLogLikelihood);
        this.df = distribution == DistributionType.EXPONENTIAL ? 1 : 2;
        // A negative statistic is clamped to 0, which gives significance 1; with the 6 above and
        // df 2 the result is e^-3 ≈ 0.050.
        this.significance = 1 - DistributionFunctions.cdfChi(Math.max(chiSquare, 0), df);
    }

    public IIPair getGroups() {
        return groups;
    }

    public DistributionType getDistribution() {
        return distribution;
    }

    public double getPooledLogLikelihood() {
        return pooledLogLikelihood;
    }

    public double getChiSquare() {
        return chiSquare;
    }

    public int getDf() {
        return df;
    }

    public double getSignificance() {
        return significance;
    }

    @Override
    public String toString() {
        return "PDFGroupComparisonStats[groups=" + groups + ", distribution=" + distribution + ", LL="
                + groupLogLikelihoods.first + "/" + groupLogLikelihoods.second + ", pooled LL=" + pooledLogLikelihood
                + ", chi-square=" + chiSquare + ", df=" + df + ", sig=" + significance + "]";
    }
}
