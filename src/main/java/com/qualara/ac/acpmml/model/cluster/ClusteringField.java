package com.qualara.ac.acpmml.model.cluster;

/**
 * A PMML ClusteringField: a field the clusters are compared on, with its weight, its compare
 * function and whether the cluster centers hold a value for it.
 */
public class ClusteringField {

    private final String field;
    private double fieldWeight = 1.0;
    private boolean isCenterField = true;
    private String compareFunction = null;
    private double similarityScale = Double.NaN;

    public ClusteringField(String field) {
        this.field = field;
    }

    public String getField() {
        return field;
    }

    public double getFieldWeight() {
        return fieldWeight;
    }

    public void setFieldWeight(double fieldWeight) {
        this.fieldWeight = fieldWeight;
    }

    public boolean isCenterField() {
        return isCenterField;
    }

    public void setCenterField(boolean isCenterField) {
        this.isCenterField = isCenterField;
    }

    /**
     * @return the compare function of the field (absDiff, gaussSim, delta, equal), or null for
     *         the one of the comparison measure
     */
    public String getCompareFunction() {
        return compareFunction;
    }

    public void setCompareFunction(String compareFunction) {
        this.compareFunction = compareFunction;
    }

    public double getSimilarityScale() {
        return similarityScale;
    }

    public void setSimilarityScale(double similarityScale) {
        this.similarityScale = similarityScale;
    }
}
