package com.qualara.ac.descriptives.datainterest;

import com.qualara.math.MissingValue;

/**
 * Continuous univariate data interest: completeness, outliers (share of values beyond the
 * boxplot boundaries), asymmetry (|skewness| over its standard error), peakedness (|kurtosis|
 * over its standard error) and distribution shape (coefficient of variation), each as a
 * BaseInterest (null when not computed), the effect size of the shape, and the weighted summary
 * interestingness (missing when nothing was computed).
 */
public class ScaUniInterest {

    protected EffSizeConfInter esci = null;
    protected BaseInterest completeness = null;
    protected BaseInterest outliers = null;
    protected BaseInterest asymmetry = null;
    protected BaseInterest peakedness = null;
    protected BaseInterest distShape = null;
    protected double interestingness = MissingValue.getMissing();

    public EffSizeConfInter getEsci() {
        return esci;
    }

    public BaseInterest getCompleteness() {
        return completeness;
    }

    public BaseInterest getOutliers() {
        return outliers;
    }

    public BaseInterest getAsymmetry() {
        return asymmetry;
    }

    public BaseInterest getPeakedness() {
        return peakedness;
    }

    public BaseInterest getDistShape() {
        return distShape;
    }

    public double getInterestingness() {
        return interestingness;
    }

    @Override
    public String toString() {
        return "ScaUniInterest [esci=" + esci + ", completeness=" + completeness + ", outliers=" + outliers
                + ", asymmetry=" + asymmetry + ", peakedness=" + peakedness + ", distShape=" + distShape
                + ", interestingness=" + interestingness + "]";
    }
}
