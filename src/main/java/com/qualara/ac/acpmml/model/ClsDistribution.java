/*
 * Keeps three separate per-category figures for one target variable: a record count, a confidence
 * and a probability, each in its own map keyed by DataVal. The maps are independent, so a category
 * may have a probability and no count. Each add call replaces any earlier value for that category,
 * and each get call returns a default when the category is absent: 0 for the count, -1 for the
 * confidence and the probability.
 */
package com.qualara.ac.acpmml.model;

import com.qualara.ac.acmetadata.Variable;
import com.qualara.datarecord.DataVal;

import java.util.HashMap;

/**
 * Scoring distribution
 */
public class ClsDistribution implements ScoreClsDistribution {
    Variable target; // the target var the distributed result

    /**
     * Keys match by DataVal equals and hashCode, so two equal category values share one entry.
     */
    protected HashMap<DataVal, Double> recordCounts = new HashMap<DataVal, Double>(); // total records for each
                                                     // category
    protected HashMap<DataVal, Double> confidences = new HashMap<DataVal, Double>();
    protected HashMap<DataVal, Double> probabilities = new HashMap<DataVal, Double>();

    public String copyright() {
        return "Copyright Example Vendor 2011";
    }

    /**
     * Constructor
     * @param targetVar
     *            target
     */
    public ClsDistribution(Variable targetVar) {
        this.target = targetVar;
    }

    @Override
    public Variable getTarget() {
        return this.target;
    }

    @Override
    public double getRecordCount(DataVal category) {
        // An absent category reads as 0 records, the same as one stored with 0.
        double result = 0;

        if (this.recordCounts.containsKey(category)) {
            result = recordCounts.get(category);
        }

        return result;
    }

    @Override
    public void addRecordCount(DataVal category, double value) {
        // put replaces rather than accumulates: adding 3 and then 5 for one category leaves 5, not
        // 8.
        this.recordCounts.put(category, value);
    }

    @Override
    public double getConfidence(DataVal category) {
        // -1 is returned for a category with no stored confidence; the map is consulted only when
        // it holds the key.
        double result = -1;

        if (this.confidences.containsKey(category)) {
            result = confidences.get(category);
        }

        return result;
    }

    @Override
    public void addConfidence(DataVal category, double value) {
        this.confidences.put(category, value);
    }

    @Override
    public double getProbability(DataVal category) {
        // Same default as getConfidence: -1 when the category has no stored probability.
        double result = -1;

        if (this.probabilities.containsKey(category)) {
            result = probabilities.get(category);
        }

        return result;
    }

    @Override
    public void addProbability(DataVal category, double value) {
        this.probabilities.put(category, value);
    }

    @Override
    public String toString() {
        return "ClsDistribution [confidences=" + confidences
                + ", probabilities=" + probabilities + ", recordCounts="
                + recordCounts + ", target=" + target + "]";
    }
}
