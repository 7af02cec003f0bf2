/*
 * Holds the prediction value and target variable that score results share, with plain getters and
 * setters for both. The fields are protected, so subclasses may also read or write them directly.
 */
package com.qualara.ac.acpmml.model;

import com.qualara.ac.acmetadata.Variable;
import com.qualara.datarecord.DataVal;

/**
 * Abstract class for score result
 */
public abstract class AbstractResult implements ScoreResult {
    /**
     * Null until setPrediction is called; getPrediction returns it as stored.
     */
    protected DataVal predition;
    protected Variable target;

    public String copyright() {
        return "Copyright Example Vendor 2011";
    }

    @Override
    public DataVal getPrediction() {
        return this.predition;
    }

    public void setPrediction(DataVal prediction) {
        this.predition = prediction;
    }

    @Override
    public Variable getTarget() {
        return this.target;
    }

    public void setTarget(Variable target) {
        this.target = target;
    }

    @Override
    public String toString() {
        return "AbstractResult [predition=" + this.predition + ", target="
                + this.target + "]";
    }
}
