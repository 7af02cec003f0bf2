/*
 * Holds the result of fitting one distribution. The distribution type, model kind and ADMM history
 * are fixed by the constructor, while the kept effects, estimates, redundancy and criterion start
 * empty and are filled in later through the setters. The getters hand out the stored objects
 * themselves, so callers share them.
 */
package com.qualara.ac.paramregresmodel.base;

import com.qualara.ac.acjson.admm.ADMMOptimHistory;
import com.qualara.ac.acregres.ModelEffect;
import com.qualara.ac.paramregresmodel.base.enums.AFTRLTType;
import com.qualara.ac.paramregresmodel.base.enums.DistributionType;
import com.qualara.math.statistics.CCBitSet;

import java.util.ArrayList;

/**
 * One distribution's estimation: its ADMM history (estimates, objective, convergence), the
 * effects and estimates kept by the selection and their redundancy, and its selection criterion.
 */
public class DistInfo {

    private final DistributionType distType;
    private final AFTRLTType rltaftType;
    private final ADMMOptimHistory hist;
    /**
     * Starts as an empty list rather than null, so getMe can be iterated before setMe is called;
     * setMe replaces it with the caller's list itself.
     */
    private ArrayList<ModelEffect> me = new ArrayList<ModelEffect>();
    /**
     * Null until the selection calls its setter, so readers must allow for null.
     */
    private ArrayList<Double> selectedParam = null;
    private CCBitSet selectedRedun = null;
    /**
     * NaN until setCrit4DistSel is called, so any comparison against an unset criterion is false.
     */
    private double crit4DistSel = Double.NaN;

    public DistInfo(DistributionType distType, AFTRLTType rltaftType, ADMMOptimHistory hist) {
        this.distType = distType;
        this.rltaftType = rltaftType;
        this.hist = hist;
    }

    public DistributionType getDistType() {
        return distType;
    }

    public AFTRLTType getRltaftType() {
        return rltaftType;
    }

    public ADMMOptimHistory getHist() {
        return hist;
    }

    /**
     * Returns the stored list itself, so changes made through it show up here.
     */
    public ArrayList<ModelEffect> getMe() {
        return me;
    }

    public void setMe(ArrayList<ModelEffect> me) {
        this.me = me;
    }

    public ArrayList<Double> getSlecetedParam() {
        return selectedParam;
    }

    public void setSelectedParam(ArrayList<Double> selectedParam) {
        this.selectedParam = selectedParam;
    }

    public CCBitSet getSelectedRedun() {
        return selectedRedun;
    }

    public void setSelectedRedun(CCBitSet selectedRedun) {
        this.selectedRedun = selectedRedun;
    }

    public double getCrit4DistSel() {
        return crit4DistSel;
    }

    public void setCrit4DistSel(double crit4DistSel) {
        this.crit4DistSel = crit4DistSel;
    }
}
