package com.qualara.ac.acpmml.model.cluster;

/**
 * The cluster feature of a two-step cluster (or of one case): the number of cases, the mean and
 * variance of each continuous field, the count of each category of the categorical fields (all
 * categories of all fields in one array), the number of cases with a value per field, and the
 * tightness.
 */
public class CFRecord {

    private int n = 0;
    private double[] mean = new double[0];
    private double[] variance = new double[0];
    private int[] caseNb = new int[0];
    private int[] cntOfNonContMissing = new int[0];
    private int[] cntOfNonCatMissing = new int[0];
    private double tightness = 0;

    /**
     * Resets the record to an empty feature: no cases, no tightness. The arrays keep their size.
     */
    public void clear() {
        n = 0;
        tightness = 0;
    }

    public int getN() {
        return n;
    }

    public void setN(int n) {
        this.n = n;
    }

    public double[] getMean() {
        return mean;
    }

    public void setMean(double[] mean) {
        this.mean = mean != null ? mean : new double[0];
    }

    public double[] getVariance() {
        return variance;
    }

    public void setVariance(double[] variance) {
        this.variance = variance != null ? variance : new double[0];
    }

    /**
     * @return the count of each category, field after field
     */
    public int[] getCaseNb() {
        return caseNb;
    }

    public void setCaseNb(int[] caseNb) {
        this.caseNb = caseNb != null ? caseNb : new int[0];
    }

    /**
     * @return per continuous field, the number of cases with a value
     */
    public int[] getCntOfNonContMissing() {
        return cntOfNonContMissing;
    }

    public void setCntOfNonContMissing(int[] cntOfNonContMissing) {
        this.cntOfNonContMissing = cntOfNonContMissing != null ? cntOfNonContMissing : new int[0];
    }

    /**
     * @return per categorical field, the number of cases with a value
     */
    public int[] getCntOfNonCatMissing() {
        return cntOfNonCatMissing;
    }

    public void setCntOfNonCatMissing(int[] cntOfNonCatMissing) {
        this.cntOfNonCatMissing = cntOfNonCatMissing != null ? cntOfNonCatMissing : new int[0];
    }

    public double getTightness() {
        return tightness;
    }

    public void setTightness(double tightness) {
        this.tightness = tightness;
    }
}
