/*
 * Holds one group's fitted result on top of the weighted data that PDFMapResult carries: the main
 * fit sits in groupRes, and the distribution, method, parameter and likelihood accessors here
 * delegate to it. Any other fits are kept in otherModels. The total weight is cached:
 * computeWTotal must run, or readObject must restore it, before getTotalWCount returns anything
 * but 0. writeObject appends these fields after the parent's, and readObject must read them back
 * in exactly that order.
 */
package com.qualara.ac.paramdistfit.mr;

import com.qualara.ac.paramdistfit.enums.DistributionType;
import com.qualara.ac.paramdistfit.enums.ParamEstimationMethod;
import com.qualara.ac.paramdistfit.model.PDFGroupResult;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

/**
 * A group's data (or a compared pair's) with the distribution fitted to it: the selected or only
 * fit (its parameters, log-likelihood and estimation method are the result's), and, when several
 * were fitted, the others.
 */
public class PDFReduceResult extends PDFMapResult {

    private static final long serialVersionUID = 1L;

    private PDFGroupResult groupRes = new PDFGroupResult();
    /**
     * A null list and an empty list stay distinct through serialization, because null is written
     * as a count of -1 and 0 means an empty list.
     */
    private ArrayList<PDFGroupResult> otherModels = null;
    private boolean modelBuilt = false;
    private double totalWCount = 0;

    /** Sums the weight of all records. */
    public void computeWTotal() {
        double total = 0;
        for (double w : getUncensored()) {
            total += w;
        }
        for (double w : getRightCensored()) {
            total += w;
        }
        // Uncensored and right-censored weights are summed inline, while left- and
        // interval-censored weights come from the two helpers below, so every record's weight is
        // counted once.
        total += computeTotalLeftCensored() + computeTotalIntCensored();
        totalWCount = total;
    }

    public double getTotalWCount() {
        return totalWCount;
    }

    public double computeTotalLeftCensored() {
        double total = 0;
        for (double w : getLeftCensored()) {
            total += w;
        }
        return total;
    }

    public double computeTotalIntCensored() {
        double total = 0;
        // Each inner map's values are weights, and the sum runs over every entry of every inner
        // map whatever its keys are.
        for (TreeMap<Double, Double> ends : getIntervalCensored().values()) {
            for (Double w : ends.values()) {
                total += w;
            }
        }
        return total;
    }

    /** Whether failures happened at two distinct times at least. */
    public boolean has2Failures() {
        // Counts uncensored entries with positive weight, not their weight. Weights {0, 5, 0} give
        // n = 1 and false, while {1, 0, 3} give n = 2 and true.
        int n = 0;
        for (double w : getUncensored()) {
            if (w > 0) {
                n++;
            }
        }
        return n >= 2;
    }

    @Override
    public void setGroup(int group) {
        // Keeps groupRes's group equal to this result's group. setGroupRes does not do this, so a
        // replacement groupRes keeps whatever group it already had.
        super.setGroup(group);
        groupRes.setGroup(group);
    }

    public PDFGroupResult getGroupRes() {
        return groupRes;
    }

    public void setGroupRes(PDFGroupResult groupRes) {
        this.groupRes = groupRes;
    }

    public ArrayList<PDFGroupResult> getOtherModels() {
        return otherModels;
    }

    public void setOtherModels(ArrayList<PDFGroupResult> otherModels) {
        this.otherModels = otherModels;
    }

    public boolean isModelBuilt() {
        return modelBuilt;
    }

    public void setModelBuilt(boolean modelBuilt) {
        this.modelBuilt = modelBuilt;
    }

    public DistributionType getDistribution() {
        return groupRes.getDistribution();
    }

    public void setDistribution(DistributionType distribution) {
        groupRes.setDistribution(distribution);
    }

    public ParamEstimationMethod getEstMethod() {
        return groupRes.getEstMethod();
    }

    public void setEstMethod(ParamEstimationMethod method) {
        groupRes.setEstMethod(method);
    }

    public double[] getParams() {
        return groupRes.getParams();
    }

    public double getLogLikelihood() {
        return groupRes.getLogLikelihood();
    }

    public double[] getLogLogMuSigma() {
        return groupRes.getLogLogMuSigma();
    }

    @Override
    public void writeObject(DataOutput out) throws IOException {
        super.writeObject(out);
        groupRes.writeObject(out);
        // -1 marks a null list so that readObject restores null rather than an empty list.
        out.writeInt(otherModels == null ? -1 : otherModels.size());
        if (otherModels != null) {
            for (PDFGroupResult model : otherModels) {
                model.writeObject(out);
            }
        }
        out.writeBoolean(modelBuilt);
        out.writeDouble(totalWCount);
    }

    @Override
    public Object readObject(DataInput in) throws IOException {
        super.readObject(in);
        // groupRes is replaced by a fresh instance read from the stream, so earlier contents are
        // not merged into it.
        groupRes = (PDFGroupResult) new PDFGroupResult().readObject(in);
        int n = in.readInt();
        otherModels = null;
        if (n >= 0) {
            otherModels = new ArrayList<PDFGroupResult>(n);
            for (int i = 0; i < n; i++) {
                otherModels.add((PDFGroupResult) new PDFGroupResult().readObject(in));
            }
        }
        modelBuilt = in.readBoolean();
        totalWCount = in.readDouble();
        return this;
    }
}
