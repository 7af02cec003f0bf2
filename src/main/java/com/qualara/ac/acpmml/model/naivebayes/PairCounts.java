package com.qualara.ac.acpmml.model.naivebayes;

import com.qualara.datarecord.DataVal;

import java.util.ArrayList;
import java.util.List;

/**
 * A PMML PairCounts of a BayesInput: for one value of the input field, the number of training
 * records with each target value.
 */
public class PairCounts {

    private final String fieldName;
    private final DataVal value;
    private final List<TargetValueCount> targetValueCounts = new ArrayList<TargetValueCount>();

    /**
     * @param fieldName the input field (or the derived field that discretizes it)
     * @param value the input value
     */
    public PairCounts(String fieldName, DataVal value) {
        this.fieldName = fieldName;
        this.value = value;
    }

    public String getFieldName() {
        return fieldName;
    }

    public DataVal getValue() {
        return value;
    }

    public List<TargetValueCount> getTargetValueCounts() {
        return targetValueCounts;
    }

    public void addTargetValueCount(TargetValueCount count) {
        targetValueCounts.add(count);
    }
}
