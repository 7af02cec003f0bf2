/*
 * Holds one group's fit of one distribution as mutable fields with getters and setters, and
 * serializes them in a fixed order. Enums go by ordinal, arrays through the shared array helper,
 * and the nested regression result sits behind a presence flag. readObject fills this instance
 * field by field in the same order as writeObject and returns it.
 */
package com.qualara.ac.paramdistfit.model;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.paramdistfit.enums.DistributionType;
import com.qualara.ac.paramdistfit.enums.ParamEstimationMethod;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * One distribution fitted to one group: its parameters (Weibull scale and shape, exponential
 * scale, lognormal location and scale of the log time, log-logistic scale and shape) with their
 * confidence intervals (lower and upper bound of each in turn), the log-likelihood, AIC and BIC
 * over the group's total weight, how it was estimated, whether it was built and selected, the
 * goodness-of-fit test against the wider distribution, and the median rank regression.
 */
public class PDFGroupResult implements ACSerializable {

    /**
     * The defaults mark an unfilled result: group -1, no arrays, NaN statistics and both flags
     * false. The distribution and method, however, default to Weibull and maximum likelihood
     * rather than to none.
     */
    private int group = -1;
    private DistributionType distribution = DistributionType.WEIBULL;
    private ParamEstimationMethod estMethod = ParamEstimationMethod.MLE;
    private double[] params = null;
    private double[] ciParams = null;
    private double[] logLogMuSigma = null;
    private double logLikelihood = Double.NaN;
    private double aic = Double.NaN;
    private double bic = Double.NaN;
    private double totalW = 0;
    /**
     * modelBuilt and modelSelected are separate flags; nothing in this class ties one to the
     * other.
     */
    private boolean modelBuilt = false;
    private boolean modelSelected = false;
    private double goodnessChiSquare = Double.NaN;
    private double goodnessPValue = Double.NaN;
    private PDFGroupMRRResult mrrInfo = null;

    @Override
    public void writeObject(DataOutput out) throws IOException {
        out.writeInt(group);
        // Enums are stored by ordinal, so reordering or inserting constants in DistributionType or
        // ParamEstimationMethod changes what stored results decode to.
        out.writeInt(distribution.ordinal());
        out.writeInt(estMethod.ordinal());
        ACSerializationUtils.writeDoubleArray(params, out);
        ACSerializationUtils.writeDoubleArray(ciParams, out);
        ACSerializationUtils.writeDoubleArray(logLogMuSigma, out);
        out.writeDouble(logLikelihood);
        out.writeDouble(aic);
        out.writeDouble(bic);
        out.writeDouble(totalW);
        out.writeBoolean(modelBuilt);
        out.writeBoolean(modelSelected);
        out.writeDouble(goodnessChiSquare);
        out.writeDouble(goodnessPValue);
        // readObject reads this flag first to know whether a nested regression result follows,
        // since nothing more is written when mrrInfo is null.
        out.writeBoolean(mrrInfo != null);
        if (mrrInfo != null) {
            mrrInfo.writeObject(out);
        }
    }

    @Override
    public Object readObject(DataInput in) throws IOException {
        group = in.readInt();
        // An ordinal outside the enum's constants throws ArrayIndexOutOfBoundsException here,
        // leaving this object partly filled with the fields read before it.
        distribution = DistributionType.values()[in.readInt()];
        estMethod = ParamEstimationMethod.values()[in.readInt()];
        params = ACSerializationUtils.readDoubleArray(in);
        ciParams = ACSerializationUtils.readDoubleArray(in);
        logLogMuSigma = ACSerializationUtils.readDoubleArray(in);
        logLikelihood = in.readDouble();
        aic = in.readDouble();
        bic = in.readDouble();
        totalW = in.readDouble();
        modelBuilt = in.readBoolean();
        modelSelected = in.readBoolean();
        goodnessChiSquare = in.readDouble();
        goodnessPValue = in.readDouble();
        // Reads a fresh PDFGroupMRRResult only when the flag is true; its readObject returns
        // itself, so the cast holds. A false flag sets mrrInfo to null rather than keeping an
        // earlier value.
        mrrInfo = in.readBoolean() ? (PDFGroupMRRResult) new PDFGroupMRRResult().readObject(in) : null;
        return this;
    }

    public int getGroup() {
        return group;
    }

    public void setGroup(int group) {
        this.group = group;
    }

    public DistributionType getDistribution() {
        return distribution;
    }

    public void setDistribution(DistributionType distribution) {
        this.distribution = distribution;
    }

    public ParamEstimationMethod getEstMethod() {
        return estMethod;
    }

    public void setEstMethod(ParamEstimationMethod estMethod) {
        this.estMethod = estMethod;
    }

    public double[] getParams() {
        return params;
    }

    /**
     * The setters and getters hand over the array itself, not a copy, so a caller's later change
     * to it alters this result.
     */
    public void setParams(double[] params) {
        this.params = params;
    }

    public double[] getCIparams() {
        return ciParams;
    }

    public void setCIparams(double[] ciParams) {
        this.ciParams = ciParams;
    }

    public double[] getLogLogMuSigma() {
        return logLogMuSigma;
    }

    public void setLogLogMuSigma(double[] logLogMuSigma) {
        this.logLogMuSigma = logLogMuSigma;
    }

    public double getLogLikelihood() {
        return logLikelihood;
    }

    public void setLogLikelihood(double logLikelihood) {
        this.logLikelihood = logLikelihood;
    }

    public double getAic() {
        return aic;
    }

    public void setAic(double aic) {
        this.aic = aic;
    }

    public double getBic() {
        return bic;
    }

    public void setBic(double bic) {
        this.bic = bic;
    }

    public double getTotalW() {
        return totalW;
    }

    public void setTotalW(double totalW) {
        this.totalW = totalW;
    }

    public boolean isModelBuilt() {
        return modelBuilt;
    }

    public void setModelBuilt(boolean modelBuilt) {
        this.modelBuilt = modelBuilt;
    }

    public boolean isModelSelected() {
        return modelSelected;
    }

    public void setModelSelected(boolean modelSelected) {
        this.modelSelected = modelSelected;
    }

    public double getGoodnessChiSquare() {
        return goodnessChiSquare;
    }

    public void setGoodnessChiSquare(double goodnessChiSquare) {
        this.goodnessChiSquare = goodnessChiSquare;
    }

    public double getGoodnessPValue() {
        return goodnessPValue;
    }

    public void setGoodnessPValue(double goodnessPValue) {
        this.goodnessPValue = goodnessPValue;
    }

    public PDFGroupMRRResult getMrrInfo() {
        return mrrInfo;
    }

    public void setMrrInfo(PDFGroupMRRResult mrrInfo) {
        this.mrrInfo = mrrInfo;
    }
}
