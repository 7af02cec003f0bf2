package com.qualara.ac.descriptives.datainterest;

import com.qualara.ac.descriptives.statistics.test.ChiSquareTest;

/**
 * The comparison of the marginal distributions of two categorical fields with the same
 * categories: the chi-square test of equal category shares (marginal homogeneity, tested as the
 * two margins against their common mean distribution) and the insight it gives.
 */
public class MarginalDistributionComparison {

    ChiSquareTest chiTest = null;
    BaseInterest baseInterest = null;

    MarginalDistributionComparison() {
    }

    public ChiSquareTest getChiTest() {
        return chiTest;
    }

    public BaseInterest getBaseInterest() {
        return baseInterest;
    }

    @Override
    public int hashCode() {
        return 31 * (chiTest == null ? 0 : chiTest.hashCode()) + (baseInterest == null ? 0 : baseInterest.hashCode());
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null || getClass() != obj.getClass())
            return false;
        MarginalDistributionComparison o = (MarginalDistributionComparison) obj;
        return (chiTest == null ? o.chiTest == null : chiTest.equals(o.chiTest))
                && (baseInterest == null ? o.baseInterest == null : baseInterest.equals(o.baseInterest));
    }

    @Override
    public String toString() {
        return "MarginalDistributionComparison [chiTest=" + chiTest + ", baseInterest=" + baseInterest + "]";
    }
}
