/*
 * Holds the values of one ADMM iteration: three lists of doubles and the two scalars objFun and
 * penFun, each with a plain getter and setter. ADMMOutputJsonHelper reads them through the getters
 * and writes each instance as one Iteration element.
 */
package com.qualara.ac.acjson.admm;

import com.qualara.ac.acjson.annotation.Persistence;

import java.util.List;

/**
 * Each of the five names listed here matches a getter and setter pair below.
 */
@Persistence(props = { "globalVar", "paramAverage", "lagrMultiplierAverage", "objFun", "penFun" })
public class ADMMIterationInfo {

    public String copyright() {
        return "Copyright Example Ltd. 2011";
    }

    // The setters store the caller's list itself, so later changes to that list show through the
    // getters.
    private List<Double> globalVar;
    private List<Double> paramAverage;
    private List<Double> lagrMultiplierAverage;
    private double objFun;
    private double penFun;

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
}
