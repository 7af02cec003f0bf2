/*
 * Holds one group's median rank regression results as plain fields with getters and setters. It
 * writes them in one fixed order and reads them back in that same order, so a written result fills
 * the same fields again.
 */
package com.qualara.ac.paramdistfit.model;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * The median rank regression of one group: the correlation of the regression, and, when they are
 * exported, its points, line and median ranks.
 */
public class PDFGroupMRRResult implements ACSerializable {

    /**
     * The four statistics start as NaN, so after a round trip an unset value can be told apart
     * from a real zero.
     */
    private double corrCoeff = Double.NaN;
    private double rSquared = Double.NaN;
    private double slope = Double.NaN;
    private double intercept = Double.NaN;
    /**
     * The four arrays start null until set; the setters keep the caller's array itself, not a
     * copy, so later changes to it show through.
     */
    private double[] rankRegressionX = null;
    private double[] rankRegressionY = null;
    private double[] failureTimes = null;
    private double[] medianRanks = null;

    @Override
    public void writeObject(DataOutput out) throws IOException {
        // The order here, four doubles then four arrays, is the format: readObject reads in
        // exactly this order, so any field added or moved must change both methods together.
        out.writeDouble(corrCoeff);
        out.writeDouble(rSquared);
        out.writeDouble(slope);
        out.writeDouble(intercept);
        ACSerializationUtils.writeDoubleArray(rankRegressionX, out);
        ACSerializationUtils.writeDoubleArray(rankRegressionY, out);
        ACSerializationUtils.writeDoubleArray(failureTimes, out);
        ACSerializationUtils.writeDoubleArray(medianRanks, out);
    }

    @Override
    public Object readObject(DataInput in) throws IOException {
        corrCoeff = in.readDouble();
        rSquared = in.readDouble();
        slope = in.readDouble();
        intercept = in.readDouble();
        rankRegressionX = ACSerializationUtils.readDoubleArray(in);
        rankRegressionY = ACSerializationUtils.readDoubleArray(in);
        failureTimes = ACSerializationUtils.readDoubleArray(in);
        medianRanks = ACSerializationUtils.readDoubleArray(in);
        // Returns this same instance, filled in, so a caller can write new
        // PDFGroupMRRResult().readObject(in) and cast the result.
        return this;
    }

    public double getCorrCoeff() {
        return corrCoeff;
    }

    public void setCorrCoeff(double corrCoeff) {
        this.corrCoeff = corrCoeff;
    }

    public double getRSquared() {
        return rSquared;
    }

    public void setRSquared(double rSquared) {
        this.rSquared = rSquared;
    }

    public double getSlope() {
        return slope;
    }

    public void setSlope(double slope) {
        this.slope = slope;
    }

    public double getIntercept() {
        return intercept;
    }

    public void setIntercept(double intercept) {
        this.intercept = intercept;
    }

    public double[] getRankRegressionX() {
        return rankRegressionX;
    }

    public void setRankRegressionX(double[] rankRegressionX) {
        this.rankRegressionX = rankRegressionX;
    }

    public double[] getRankRegressionY() {
        return rankRegressionY;
    }

    public void setRankRegressionY(double[] rankRegressionY) {
        this.rankRegressionY = rankRegressionY;
    }

    public double[] getFailureTimes() {
        return failureTimes;
    }

    public void setFailureTimes(double[] failureTimes) {
        this.failureTimes = failureTimes;
    }

    public double[] getMedianRanks() {
        return medianRanks;
    }

    public void setMedianRanks(double[] medianRanks) {
        this.medianRanks = medianRanks;
    }
}
