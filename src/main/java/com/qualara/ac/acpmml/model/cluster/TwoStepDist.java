package com.qualara.ac.acpmml.model.cluster;

/**
 * The distance between two cluster features in two-step clustering.
 */
public abstract class TwoStepDist {

    /** Per continuous field: the weight (Euclidean) or the variance added to each cluster variance (log-likelihood). */
    protected double[] variance = new double[0];
    /** The number of training cases of all clusters. */
    protected int totalCases = 0;

    public void setVariance(double[] variance) {
        this.variance = variance != null ? variance : new double[0];
    }

    public void setTotalCases(int totalCases) {
        this.totalCases = totalCases;
    }

    /**
     * @return the distance between the two cluster features, 0 for identical ones
     */
    public abstract double getDistance(CFRecord a, CFRecord b);
}
