package com.qualara.ac.acpmml.model.nearestneighbor;

/**
 * A PMML KNNInput: an input field of a nearest neighbor model with its compare function and
 * weight.
 */
public class KNNInput {

    private String field;
    private KNNCompareFunctionType compareFunction = KNNCompareFunctionType.absDiff;
    private double fieldWeight = 1.0;

    public String getField() {
        return field;
    }

    public void setField(String field) {
        this.field = field;
    }

    public KNNCompareFunctionType getCompareFunction() {
        return compareFunction;
    }

    public void setCompareFunction(KNNCompareFunctionType compareFunction) {
        this.compareFunction = compareFunction;
    }

    public double getFieldWeight() {
        return fieldWeight;
    }

    public void setFieldWeight(double fieldWeight) {
        this.fieldWeight = fieldWeight;
    }
}
