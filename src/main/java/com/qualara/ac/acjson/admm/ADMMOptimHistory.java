/*
 * Holds a whole ADMM run: the final values of the five quantities an ADMMIterationInfo carries,
 * plus a convergence flag, the lagrParam value and an optional list of per-iteration records.
 * ADMMOutputJsonHelper.toADMMOutputJson fills it through JsonReader. admmOutputJsontoXMLWriter
 * then writes either the per-iteration list or, when that list is null, the top-level values as a
 * single iteration.
 */
package com.qualara.ac.acjson.admm;

import com.qualara.ac.acjson.annotation.Persistence;

import java.util.List;

/**
 * The ADMMOptimHistory class.
 */
@Persistence(props = { "isConverged", "globalVar", "paramAverage", "lagrMultiplierAverage", "objFun", "penFun", "lagrParam",
        "optimHistory"})
public class ADMMOptimHistory {

    public String copyright() {
        return "Copyright Example Ltd. 2011";
    }

    // The accessors are named getIsConverged and setIsConverged, matching the "isConverged" entry
    // in @Persistence above.
    private boolean isConverged;
    private double lagrParam;
    private List<Double> globalVar;
    private List<Double> paramAverage;
    private List<Double> lagrMultiplierAverage;
    private double objFun;
    private double penFun;

    // May be null; the XML writer then writes ifExportsIterHistory as 0.0 and exports the
    // top-level fields below instead of any records.
    private List<ADMMIterationInfo> optimHistory;

    public boolean getIsConverged() {
        return isConverged;
    }

    public void setIsConverged(boolean isConverged) {
        this.isConverged = isConverged;
    }

    // These top-level values are written to XML only when optimHistory is null.
    public List<Double> getGlobalVar() {
        return globalVar;
    }

    public void setGlobalVar(List<Double> globalVar) {
        this.globalVar = globalVar;
    }

    public List<Double> getParamAverage() {
        return paramAverage;
    }

    public void setParamAverage(List<Double> paramAverage) {
        this.paramAverage = paramAverage;
    }

    public List<Double> getLagrMultiplierAverage() {
        return lagrMultiplierAverage;
    }

    public void setLagrMultiplierAverage(List<Double> lagrMultiplierAverage) {
        this.lagrMultiplierAverage = lagrMultiplierAverage;
    }

    public double getObjFun() {
        return objFun;
    }

    public void setObjFun(double objFun) {
        this.objFun = objFun;
    }

    public double getPenFun() {
        return penFun;
    }

    public void setPenFun(double penFun) {
        this.penFun = penFun;
    }

    public double getLagrParam() {
        return lagrParam;
    }

    public void setLagrParam(double lagrParam) {
        this.lagrParam = lagrParam;
    }

    public List<ADMMIterationInfo> getOptimHistory() {
        return optimHistory;
    }

    public void setOptimHistory(List<ADMMIterationInfo> optimHistory) {
        this.optimHistory = optimHistory;
    }
}
