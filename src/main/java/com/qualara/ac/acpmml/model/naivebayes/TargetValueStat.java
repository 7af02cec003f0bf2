package com.qualara.ac.acpmml.model.naivebayes;

import com.qualara.datarecord.DataVal;

/**
 * A PMML TargetValueStat of a continuous BayesInput: the Gaussian distribution (mean and
 * variance) of the input among the training records with one target value.
 */
public class TargetValueStat {

    private final DataVal value;
    private final double mean;
    private final double variance;

    public TargetValueStat(DataVal value, double mean, double variance) {
        this.value = value;
        this.mean = mean;
        this.variance = variance;
    }

    /**
     * @return the target value
     */
    public DataVal getValue() {
        return value;
    }

    public double getMean() {
        return mean;
    }

    public double getVariance() {
        return variance;
    }
}
