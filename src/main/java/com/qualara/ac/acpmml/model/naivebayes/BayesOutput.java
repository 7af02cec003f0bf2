package com.qualara.ac.acpmml.model.naivebayes;

import java.util.ArrayList;
import java.util.List;

/**
 * The PMML BayesOutput: the number of training records with each target value, in the order of
 * the target's categories.
 */
public class BayesOutput {

    private final String fieldName;
    private final List<TargetValueCount> targetValueCounts = new ArrayList<TargetValueCount>();

    public BayesOutput(String fieldName) {
        this.fieldName = fieldName;
    }

    /**
     * @return the target field
     */
    public String getFieldName() {
        return fieldName;
    }

    public List<TargetValueCount> getTargetValueCounts() {
        return targetValueCounts;
    }

    public void addTargetValueCount(TargetValueCount count) {
        targetValueCounts.add(count);
    }
}
