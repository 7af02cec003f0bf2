package com.qualara.ac.output.xmldata.pmml.common;

/**
 * One named parameter row of multivariate statistics.
 */
public class MultivariateStat {

    /**
     * The Double fields stay null until set, so callers must check them before unboxing.
     */
    private Double chiSquareValue;
    private Double confidenceLowerBound;
    private Double confidenceUpperBound;
    private Double dF;
    private Double pValueFinal;
    private Double stdError;
    /**
     * Primitive, so an unset flag reads as false.
     */
    private boolean isIntercept;
    /**
     * ModelStats.getMultivariateStat matches stats against this name with equals.
     */
    private String name;

    public MultivariateStat() {

    }

    /**
     *
     * @return double chiSquareValue
     */
    public Double getChiSquareValue() {
        return chiSquareValue;
    }

    /**
     * Set chiSquareValue
     * @param chiSquareValue
     */
    public void setChiSquareValue(Double chiSquareValue) {
        this.chiSquareValue = chiSquareValue;
    }

    /**
     *
     * @return double confidenceLowerBound
     */
    public Double getConfidenceLowerBound() {
        return confidenceLowerBound;
    }

    /**
     * Set confidenceLowerBound
     * @param confidenceLowerBound
     */
    public void setConfidenceLowerBound(Double confidenceLowerBound) {
        this.confidenceLowerBound = confidenceLowerBound;
    }

    /**
     *
     * @return double confidenceUpperBound
     */
    public Double getConfidenceUpperBound() {
        return confidenceUpperBound;
    }

    /**
     * Set confidenceUpperBound
     * @param confidenceUpperBound
     */
    public void setConfidenceUpperBound(Double confidenceUpperBound) {
        this.confidenceUpperBound = confidenceUpperBound;
    }

    /**
     *
     * @return double dF
     */
    public Double getDF() {
        return dF;
    }

    /**
     * Set dF
     * @param dF
     */
    public void setdF(Double dF) {
        this.dF = dF;
    }

    /**
     *
     * @return pValueFinal
     */
    public Double getpValueFinal() {
        return pValueFinal;
    }

    /**
     * Set pValueFinal
     * @param pValueFinal
     */
    public void setpValueFinal(Double pValueFinal) {
        this.pValueFinal = pValueFinal;
    }

    /**
     *
     * @return stdError
     */
    public Double getStdError() {
        return stdError;
    }

    /**
     * Set stdError
     * @param stdError
     */
    public void setStdError(Double stdError) {
        this.stdError = stdError;
    }

    /**
     *
     * @return isIntercept
     */
    public boolean isIntercept() {
        return isIntercept;
    }

    /**
     * Set isIntercept
     * @param isIntercept
     */
    public void setIntercept(boolean isIntercept) {
        this.isIntercept = isIntercept;
    }

    /**
     *
     * @return name
     */
    public String getName() {
        return name;
    }

    /**
     * Set name
     * @param name
     */
    public void setName(String name) {
        this.name = name;
    }

}
