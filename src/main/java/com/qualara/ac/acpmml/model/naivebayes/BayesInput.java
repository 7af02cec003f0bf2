package com.qualara.ac.acpmml.model.naivebayes;

import com.qualara.ac.acpmml.transformations.TransformVar;

import java.util.ArrayList;
import java.util.List;

/**
 * A PMML BayesInput: the counts of one input field by target value. A continuous input is either
 * discretized by a DerivedField (whose bins the pair counts are about) or described by the
 * Gaussian statistics of each target value.
 */
public class BayesInput {

    private final String fieldName;
    private TransformVar derivedField;
    private final List<PairCounts> pairCounts = new ArrayList<PairCounts>();
    private final List<TargetValueStat> targetValueStats = new ArrayList<TargetValueStat>();

    public BayesInput(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }

    /**
     * @return the derived field that discretizes the input, or null
     */
    public TransformVar getDerivedField() {
        return derivedField;
    }

    public void setDerivedField(TransformVar derivedField) {
        this.derivedField = derivedField;
    }

    public List<PairCounts> getPairCounts() {
        return pairCounts;
    }

    public List<TargetValueStat> getTargetValueStats() {
        return targetValueStats;
    }

    /**
     * @return true when the input is described by Gaussian statistics instead of counts
     */
    public boolean isContinuous() {
        return !targetValueStats.isEmpty();
    }
}
