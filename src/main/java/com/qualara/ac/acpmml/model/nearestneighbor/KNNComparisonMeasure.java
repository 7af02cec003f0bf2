/*
 * Holds the comparison settings of a nearest neighbor model; a fresh instance is a euclidean
 * distance with absDiff comparison and a range from 0 to 0.
 */
package com.qualara.ac.acpmml.model.nearestneighbor;

/**
 * The PMML ComparisonMeasure of a nearest neighbor model: its kind, measure, default compare
 * function and range.
 */
public class KNNComparisonMeasure {

    private KNNComparisonMeasureKindType measureKindType = KNNComparisonMeasureKindType.distance;
    /**
     * KNNKdTree uses the settings' metric, and then euclidean, only when this is null or unknown,
     * so this default is used as it stands.
     */
    private KNNComparisonMeasureType measureType = KNNComparisonMeasureType.euclidean;
    private KNNCompareFunctionType compareFunction = KNNCompareFunctionType.absDiff;
    /**
     * Both bounds start at 0, and the setters do not check that the minimum stays at or below the
     * maximum.
     */
    private double minimum = 0;
    private double maximum = 0;

    public KNNComparisonMeasureKindType getMeasureKindType() {
        return measureKindType;
    }

    public void setMeasureKindType(KNNComparisonMeasureKindType measureKindType) {
        this.measureKindType = measureKindType;
    }

    public KNNComparisonMeasureType getMeasureType() {
        return measureType;
    }

    public void setMeasureType(KNNComparisonMeasureType measureType) {
        this.measureType = measureType;
    }

    public KNNCompareFunctionType getCompareFunction() {
        return compareFunction;
    }

    public void setCompareFunction(KNNCompareFunctionType compareFunction) {
        this.compareFunction = compareFunction;
    }

    public double getMinimum() {
        return minimum;
    }

    public void setMinimum(double minimum) {
        this.minimum = minimum;
    }

    public double getMaximum() {
        return maximum;
    }

    public void setMaximum(double maximum) {
        this.maximum = maximum;
    }
}
