package com.qualara.ac.paramregresmodel.output;

/**
 * The points of a quantile-quantile plot: the probability level of each point, the theoretical
 * quantile at that level and the sample quantile.
 */
public class QQPlot {

    private double[] levelValue = new double[0];
    private double[] theoQuant = new double[0];
    private double[] sampleQuant = new double[0];

    public QQPlot() {
    }

    public QQPlot(double[] levelValue, double[] theoQuant, double[] sampleQuant) {
        this.levelValue = levelValue;
        this.theoQuant = theoQuant;
        this.sampleQuant = sampleQuant;
    }

    public double[] getLevelValue() {
        return levelValue;
    }

    public void setLevelValue(double[] levelValue) {
        this.levelValue = levelValue;
    }

    public double[] getTheoQuant() {
        return theoQuant;
    }

    public void setTheoQuant(double[] theoQuant) {
        this.theoQuant = theoQuant;
    }

    public double[] getSampleQuant() {
        return sampleQuant;
    }

    public void setSampleQuant(double[] sampleQuant) {
        this.sampleQuant = sampleQuant;
    }
}
