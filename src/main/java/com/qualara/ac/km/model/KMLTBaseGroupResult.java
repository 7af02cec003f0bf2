/*
 * Holds the results for one stratum group of a survival analysis as named values in the inherited
 * addValue/getValue store. Each setter writes under a fixed key, and each getter casts the stored
 * object back. Per-row statistics such as survival, hazard, percentiles and counts are double
 * arrays, and the unweighted censoring totals are longs. The three hazard setters replace a
 * trailing MAX_VALUE or infinite entry with NaN before storing it. Only maxtime is kept in an
 * ordinary field.
 */
package com.qualara.ac.km.model;

import com.qualara.ac.km.output.XMLValueConvertible;

public class KMLTBaseGroupResult extends XMLValueConvertible {

    /**
     * proportion of the stratum still surviving at the beginning of the interval
     */
    public double[] getSurival() {
        // The cast assumes a double[] was stored under "survival"; any other type there throws
        // ClassCastException.
        return (double[]) getValue("survival");
    }

    public void setSurival(double surival[]) {
        addValue("survival", surival);
    }
    /**
     * Kept separately from "survival"; KMLTOutputStatsHelper fills it from the summary's pK vector
     * without adding a time-zero row.
     */
    public double[] getPropSurviving() {
        return (double[]) getValue("proportionSurviving");
    }

    public void setPropSurviving(double surival[]) {
        addValue("proportionSurviving", surival);
    }

    /**
     * Vector: standard error of the survival rate estimate
     */
    public double[] getStdErrSurival() {
        return (double[]) getValue("stdErrorSurvival");
    }

    public void setStdErrSurival(double[] stdErrPk) {
        addValue("stdErrorSurvival", stdErrPk);
    }

    /**
     * Vector: number of censored (withdrawn) observations
     */
    public void setNCensored(double[] nCensored) {
        // Censored counts are stored under the key "withdrew", so output readers find them under
        // that name.
        addValue("withdrew", nCensored);
    }

    public double[] getNCensored() {
        return (double[]) getValue("withdrew");
    }

    /**
     * Vector: number of events (uncensored observations)
     */
    public double[] getNUnCensored() {
        // Uncensored counts are stored under the key "events".
        return (double[]) getValue("events");
    }

    public void setNUnCensored(double[] nUnCensored) {
        addValue("events", nUnCensored);
    }

    /**
     * Vector: start time of the interval for each row.
     */
    public double[] getTimeInterval() {
        return (double[]) getValue("intervals");
    }

    public void setTimeInterval(double[] values) {
        addValue("intervals", values);
    }



    /**
     * cumulative hazard function
     */
    public double[] getHazard() {
        return (double[]) getValue("hazard");
    }

    public void setHazard(double[] values) {
        // Only the last element is checked, and the caller's array is changed in place. For
        // example, [0.1, 0.3, MAX_VALUE] becomes [0.1, 0.3, NaN], while earlier entries stay as
        // they are. A null or empty array is stored unchanged.
        double max = Double.MAX_VALUE;
        if(values != null && values.length > 0) {
            if(max == values[values.length -1] || Double.isInfinite(values[values.length -1])) {
                values[values.length -1] = Double.NaN;
            }
        }
        addValue("hazard", values);
    }

    /**
     * Vector: hazard at the middle of each interval defined by the time points at which the survival distribution is estimated
     */
    public double[] getHazardRate() {
        return (double[]) getValue("hazardRate");
    }

    public void setHazardRate(double[] values) {
        // Uses the same trailing-sentinel rule as setHazard: a last entry of MAX_VALUE or
        // ±Infinity becomes NaN in the caller's array.
        double max = Double.MAX_VALUE;
        if(values != null && values.length > 0) {
            if(max == values[values.length -1] || Double.isInfinite(values[values.length -1])) {
                values[values.length -1] = Double.NaN;
            }
        }
        addValue("hazardRate", values);
    }

    /**
     * standardized hazard function
     */
    public double[] getStdHazardRate() {
        return (double[]) getValue("stdHazardRate");
    }

    public void setStdHazardRate(double[] values) {
        // Uses the same trailing-sentinel rule as setHazard, applied to the standardized hazard
        // vector.
        double max = Double.MAX_VALUE;
        if(values != null && values.length > 0) {
            if(max == values[values.length -1] || Double.isInfinite(values[values.length -1])) {
                values[values.length -1] = Double.NaN;
            }
        }
        addValue("stdHazardRate", values);
    }

    public double[] getPercentiles() {
        return (double[]) getValue("percentiles");
    }

    public void setPercentiles(double[] values) {
        addValue("percentiles", values);
    }

    /**
     * the estimated standard error of each percentile
     */
    public double[] getStdErrPercentiles() {
        return (double[]) getValue("stdErrorPercentiles");
    }

    public void setStdErrPercentiles(double[] values) {
        addValue("stdErrorPercentiles", values);
    }


    public void setMeanSurvivalTime(double meannSurvivalTime) {
        // A scalar, autoboxed to Double, unlike the vector values around it.
        addValue("meanSurvivalTime", meannSurvivalTime);
    }

    /**
     * the estimates probability density function
     */
    public double[] getProbDensity() {
        return (double[]) getValue("probabilityDensity");
    }

    public void setProbDensity(double[] values) {
        addValue("probabilityDensity", values);
    }

    /**
     * standard error of the probability density
     */
    public void setStdErrProbDensity(double[] values) {
        addValue("stdErrorProbabilityDensity", values);
    }




    public void setleftUnWCensored(long ensored) {
        // Censoring totals are unweighted counts, autoboxed to Long under their own keys.
        addValue("leftCensored", ensored);
    }


    public void setRightUnWCensored(long ensored) {
        addValue("rightCensored", ensored);
    }

    public void setIntervalUnWCensored(long ensored) {
        addValue("intervalCensored", ensored);
    }

    public void setUnwUncensored(long unwUncensored) {
        addValue("uncensored", unwUncensored);
    }

    public long getUnwUncensored() {
        // Unboxing needs a Long under "uncensored", which setUnwUncensored stores because its
        // parameter is long.
        return (Long) getValue("uncensored");
    }

    /**
     * Stays NaN until setMaxtime is called, and is held outside the keyed value store.
     */
    private double maxtime = Double.NaN;

    public double getMaxtime() {
        return maxtime;
    }

    public void setMaxtime(double maxtime) {
        this.maxtime = maxtime;
    }

    public double[] getTime() {
        return (double[]) getValue("time");
    }

    public void setTime(double[] values) {
        addValue("time", values);
    }

    public double[] getEntering() {
        return (double[]) getValue("entering");
    }

    public void setEntering(double[] values) {
        addValue("entering", values);
    }

    public double[] getExposed() {
        return (double[]) getValue("exposedToRisk");
    }

    public void setExposed(double[] values) {
        addValue("exposedToRisk", values);
    }

    public void setStatusString(String[] values) {
        // Status labels are stored as a String array, one per row.
        addValue("status", values);
    }
}
