/*
 * Mutable base holder for settings that every analysis shares: the t and lag bounds, the count of
 * available time points and an encoded-data flag, each with a plain getter and setter. validate()
 * does nothing here; ODSettings overrides it and calls it first.
 */
package com.qualara.ac.tcm.analysis.parameter;

public class AnalysisSettings {
    public String copyright() {
        return "Copyright IBM Corp. 2011";
    }

    protected int t;
    protected int lag;

    public int getT() {
        return t;
    }

    public void setT(int t) {
        this.t = t;
    }

    public int getLag() {
        return lag;
    }

    public void setLag(int lag) {
        this.lag = lag;
    }

    protected boolean isDataEncoded;

    public boolean isDataEncoded() {
        return isDataEncoded;
    }

    public void setDataEncoded(boolean isDataEncoded) {
        this.isDataEncoded = isDataEncoded;
    }

    protected int numOfTimePoints;

    public int getNumOfTimePoints() {
        return numOfTimePoints;
    }

    public void setNumOfTimePoints(int numOfTimePoints) {
        this.numOfTimePoints = numOfTimePoints;
    }

    public void validate() {

    }
}
