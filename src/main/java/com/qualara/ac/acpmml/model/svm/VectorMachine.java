package com.qualara.ac.acpmml.model.svm;

/**
 * A PMML SupportVectorMachine: its support vectors and coefficients, the threshold its decision
 * value is compared with, the encoded target categories it separates, and for the vendor
 * extension the response category (-1 when absent) and the standard deviation of a regression
 * (-1 when absent).
 */
public class VectorMachine {

    private SupportVectors supportVectors;
    private Coefficients coefficients;
    private double threshold = 0.0;
    private int targetCategory = -1;
    private int alternateTargetCategory = -1;
    private int responseCategory = -1;
    private double standardDeviation = -1;

    public SupportVectors getSupportVectors() {
        return supportVectors;
    }

    public void setSupportVectors(SupportVectors supportVectors) {
        this.supportVectors = supportVectors;
    }

    public Coefficients getCoefficients() {
        return coefficients;
    }

    public void setCoefficients(Coefficients coefficients) {
        this.coefficients = coefficients;
    }

    public double getThreshold() {
        return threshold;
    }

    public void setThreshold(double threshold) {
        this.threshold = threshold;
    }

    /**
     * @return the encoded category chosen when the decision value is below the threshold (above
     *         it with maxWins)
     */
    public int getTargetCategory() {
        return targetCategory;
    }

    public void setTargetCategory(int targetCategory) {
        this.targetCategory = targetCategory;
    }

    /**
     * @return the encoded category chosen otherwise
     */
    public int getAlternateTargetCategory() {
        return alternateTargetCategory;
    }

    public void setAlternateTargetCategory(int alternateTargetCategory) {
        this.alternateTargetCategory = alternateTargetCategory;
    }

    public int getResponseCategory() {
        return responseCategory;
    }

    public void setResponseCategory(int responseCategory) {
        this.responseCategory = responseCategory;
    }

    public double getStandardDeviation() {
        return standardDeviation;
    }

    public void setStandardDeviation(double standardDeviation) {
        this.standardDeviation = standardDeviation;
    }
}
