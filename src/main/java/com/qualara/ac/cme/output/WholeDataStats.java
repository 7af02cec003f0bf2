/*
 * Holds dataset-wide statistics that are filled from two reducer results and read by the exporter
 * when it writes multivariate summaries. collectOutputJob1 supplies continuous mean and variance,
 * quartile cut points, external bin cut points and categorical frequencies, and collectOutputJob2
 * supplies per-variable distribution summaries. The continuous arrays are indexed by variable in
 * one shared order, and categorical frequencies by categorical variable. The remaining accessors
 * only get or replace single fields.
 */
package com.qualara.ac.cme.output;

import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.cme.base.CMEUtils;
import com.qualara.ac.cme.mapreduce.DataSummaryResult;
import com.qualara.ac.cme.mapreduce.ExterEvalDSIIReducerResult;
import com.qualara.ac.cme.mapreduce.InterEvalDSReducerResult;
import com.qualara.ac.cme.settings.Settings;
import com.qualara.ac.cme.stats.MeanVariance;

import java.util.List;

/**
 * general statistics across whole training data set, e.g. median, cont mean/var
 * , cat freq for each variable
 * 
 */
public class WholeDataStats {
    /**
     * Index i pairs with medianQuarCutPoints.get(i) and contDstributionSummary[i] when the
     * exporter reads them.
     */
    private MeanVariance[] meanVariance = null;
    private List<double[]> medianQuarCutPoints = null;
    private List<int[]> catFrequency = null;
    // dss2 result, for multivariate, unique cont cv values
    private DataSummaryResult[][] contDstributionSummary = null;
    // for group analysis, retrieved from external bin
    private List<double[]> contEvalCutPoints = null;
    private VarList varList;
    private Settings settings;

    public WholeDataStats(VarList varList, Settings settings) {
        this.varList = varList;
        this.settings = settings;
    }

    /**
     * Mean/variance and categorical frequency are taken only while still null, so across repeated
     * calls the first non-null result is kept; both cut-point lists are rebuilt from every call,
     * so the last call decides them.
     */
    public void collectOutputJob1(InterEvalDSReducerResult res) {
        if (null == meanVariance) {
            meanVariance = res.getContMeanVariance();
        }
        medianQuarCutPoints = CMEUtils.createCutPoints(res
                .getMedianQuartiles());
        contEvalCutPoints = CMEUtils.createCutPoints(res
                .getExternalContinuesBin());
        if (null == catFrequency) {
            catFrequency = res.getCatFrequency();
        }
    }

    public void collectOutputJob2(ExterEvalDSIIReducerResult res) {
        // Replaces any earlier summaries; the exporter reads them as [variable][value] and expects
        // one row per continuous variable.
        contDstributionSummary = res.getDataSummaries();
    }

    public MeanVariance[] getMeanVariance() {
        return meanVariance;
    }

    public void setMeanVariance(MeanVariance[] meanVariance) {
        this.meanVariance = meanVariance;
    }

    public List<double[]> getMedianQuarCutPoints() {
        return medianQuarCutPoints;
    }

    public void setMedianQuarCutPoints(List<double[]> medianQuarCutPoints) {
        this.medianQuarCutPoints = medianQuarCutPoints;
    }

    public List<int[]> getCatFrequency() {
        return catFrequency;
    }

    public void setCatFrequency(List<int[]> catFrequency) {
        this.catFrequency = catFrequency;
    }

    public DataSummaryResult[][] getContDstributionSummary() {
        return contDstributionSummary;
    }

    public void setContDstributionSummary(
            DataSummaryResult[][] contDstributionSummary) {
        this.contDstributionSummary = contDstributionSummary;
    }

    public List<double[]> getContEvalCutPoints() {
        return contEvalCutPoints;
    }

    public void setContEvalCutPoints(List<double[]> contEvalCutPoints) {
        this.contEvalCutPoints = contEvalCutPoints;
    }

    public VarList getVarList() {
        return varList;
    }

    public void setVarList(VarList varList) {
        this.varList = varList;
    }

    public Settings getSettings() {
        return settings;
    }

    public void setSettings(Settings settings) {
        this.settings = settings;
    }
}
