package com.qualara.ac.acpmml.model.naivebayes;

import com.qualara.datarecord.DataVal;

/**
 * A PMML TargetValueCount: the number of training records with a target value (in the
 * BayesOutput), or with that target value and one input value (in a PairCounts).
 */
public class TargetValueCount {

    private final DataVal value;
    private final double count;

    public TargetValueCount(DataVal value, double count) {
        this.value = value;
        this.count = count;
    }

    /**
     * @return the target value
     */
    public DataVal getValue() {
        return value;
    }

    public double getCount() {
        return count;
    }

    @Override
    public String toString() {
        return "TargetValueCount [value=" + value + ", count=" + count + "]";
    }
}
