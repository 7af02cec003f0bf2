/*
 * Holds the statistics of one regression parameter as plain fields that callers fill through
 * setters and read back through getters. No method computes, derives or checks anything, so each
 * value is whatever was last set: 0 for numbers and false for the flag until then. The upper group
 * serves the general parameter output, and the lower group adds the values the lifetime output
 * reads.
 */
package com.qualara.ac.acregres;

/**
 * The statistics of one estimated regression parameter: the estimate, its standard error, t
 * test, significance, degrees of freedom and confidence interval, and the model effect it
 * belongs to.
 */
public class RegrParameterStats {

    /**
     * Its getter sits further down, among the lifetime members.
     */
    private int indexOfModelEffect;
    private double parameterEstimate;
    private double standardError;
    private double tTest;
    private double significance;
    /**
     * An int, so it cannot hold fractional degrees of freedom.
     */
    private int degreeFreedom;
    /**
     * Nothing here checks that the lower bound is at most the upper one.
     */
    private double confIntervalLower;
    private double confIntervalUpper;

    public void setIndexOfModelEffect(int indexOfModelEffect) {
        this.indexOfModelEffect = indexOfModelEffect;
    }

    public double getParameterEstimate() {
        return parameterEstimate;
    }

    public void setParameterEstimate(double parameterEstimate) {
        this.parameterEstimate = parameterEstimate;
    }

    public double getStandardError() {
        return standardError;
    }

    public void setStandardError(double standardError) {
        this.standardError = standardError;
    }

    public double getTTest() {
        return tTest;
    }

    public void setTTest(double tTest) {
        this.tTest = tTest;
    }

    public double getSignificance() {
        return significance;
    }

    public void setSignificance(double significance) {
        this.significance = significance;
    }

    public int getDegreeFreedom() {
        return degreeFreedom;
    }

    public void setDegreeFreedom(int degreeFreedom) {
        this.degreeFreedom = degreeFreedom;
    }

    public double getConfIntervalLower() {
        return confIntervalLower;
    }

    public void setConfIntervalLower(double confIntervalLower) {
        this.confIntervalLower = confIntervalLower;
    }

    public double getConfIntervalUpper() {
        return confIntervalUpper;
    }

    public void setConfIntervalUpper(double confIntervalUpper) {
        this.confIntervalUpper = confIntervalUpper;
    }

    // The members below are read by the parametric regression (lifetime) output.

    private int parameterIndex;
    /**
     * Stored apart from tTest, so setting one leaves the other unchanged.
     */
    private double chiSqurareStat;
    /**
     * It defaults to false, so a parameter counts as estimated unless setRedundantFlag(true) is
     * called.
     */
    private boolean redundantFlag;
    /**
     * Nothing derives these from confIntervalLower/Upper, so both pairs must be set; bounds -0.5
     * and 0.5 match 0.6065 and 1.6487 only if the caller sets them so.
     */
    private double expConfIntervalLower;
    private double expConfIntervalUpper;

    public int getIndexOfModelEffect() {
        return indexOfModelEffect;
    }

    public int getParameterIndex() {
        return parameterIndex;
    }

    /**
     * Independent of indexOfModelEffect; the two indexes are set separately.
     */
    public void setParameterIndex(int parameterIndex) {
        this.parameterIndex = parameterIndex;
    }

    /** The Wald chi-square statistic of the parameter. */
    public double getChiSqurareStat() {
        return chiSqurareStat;
    }

    public void setChiSqurareStat(double chiSqurareStat) {
        this.chiSqurareStat = chiSqurareStat;
    }

    /** Whether the parameter is redundant (aliased) and so not estimated. */
    public boolean getRedundantFlag() {
        return redundantFlag;
    }

    public void setRedundantFlag(boolean redundantFlag) {
        this.redundantFlag = redundantFlag;
    }

    /** The confidence interval of exp(parameter). */
    public double getExpConfIntervalLower() {
        return expConfIntervalLower;
    }

    public void setExpConfIntervalLower(double expConfIntervalLower) {
        this.expConfIntervalLower = expConfIntervalLower;
    }

    public double getExpConfIntervalUpper() {
        return expConfIntervalUpper;
    }

    /**
     * Like every setter here, it accepts any value, NaN included, without checks.
     */
    public void setExpConfIntervalUpper(double expConfIntervalUpper) {
        this.expConfIntervalUpper = expConfIntervalUpper;
    }
}
