package com.qualara.ac.acstem.base;

/**
 * One row of the Type III tests of a spatio-temporal model: the whole model or one effect, with
 * its significance, statistic and degrees of freedom.
 */
public class ModelTestIIIStats {

    private final String testID;
    private final double sig;
    private final double statistic;
    private final int df;
    private final int df2;

    public ModelTestIIIStats(String testID, double sig, double statistic, int df, int df2) {
        this.testID = testID;
        this.sig = sig;
        this.statistic = statistic;
        this.df = df;
        this.df2 = df2;
    }

    public String getTestID() {
        return testID;
    }

    public double getSig() {
        return sig;
    }

    public double getStatistic() {
        return statistic;
    }

    public int getDf() {
        return df;
    }

    public int getDf2() {
        return df2;
    }

    @Override
    public String toString() {
        return testID + ": F=" + statistic + " df=" + df + "," + df2 + " sig=" + sig;
    }
}
