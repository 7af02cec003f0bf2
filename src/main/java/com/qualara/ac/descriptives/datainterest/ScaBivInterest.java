package com.qualara.ac.descriptives.datainterest;

import com.qualara.math.MissingValue;

/**
 * Continuous by continuous data interest: completeness, missing patterns, strength of the linear
 * relationship (r squared, significance of r), outlying pairs (share of the scatter plot's weight
 * in cells far from the fitted line) and comparison of the two means (standardized mean
 * difference); BaseInterests are null when not computed.
 */
public class ScaBivInterest {

    protected EffSizeConfInter esci = null;
    protected BaseInterest completeness = null;
    protected MissingPatterns missingpatterns = null;
    protected AssociationSignificance associationsign = null;
    protected BaseInterest outliers = null;
    protected BaseInterest meansComparison = null;
    protected double interestingness = MissingValue.getMissing();

    public EffSizeConfInter getEsci() {
        return esci;
    }

    public BaseInterest getCompleteness() {
        return completeness;
    }

    public MissingPatterns getMissingpatterns() {
        return missingpatterns;
    }

    public AssociationSignificance getAssociationsign() {
        return associationsign;
    }

    public BaseInterest getOutliers() {
        return outliers;
    }

    public BaseInterest getMeansComparison() {
        return meansComparison;
    }

    public double getInterestingness() {
        return interestingness;
    }

    @Override
    public String toString() {
        return "ScaBivInterest [esci=" + esci + ", completeness=" + completeness + ", missingpatterns="
                + missingpatterns + ", associationsign=" + associationsign + ", outliers=" + outliers
                + ", meansComparison=" + meansComparison + ", interestingness=" + interestingness + "]";
    }
}
