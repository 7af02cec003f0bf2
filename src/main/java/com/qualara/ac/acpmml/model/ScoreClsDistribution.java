package com.qualara.ac.acpmml.model;

import com.qualara.ac.acmetadata.Variable;
import com.qualara.datarecord.DataVal;

/**
 * The distribution of a categorical target over its categories (the ScoreDistribution elements
 * of a PMML node): record count, confidence and probability per category. Confidence and
 * probability read as -1 for a category that has none stored; a record count reads as 0.
 */
public interface ScoreClsDistribution {

    /**
     * @return the categorical target the distribution is over
     */
    Variable getTarget();

    double getRecordCount(DataVal category);

    /**
     * Sets (replaces) the record count of a category.
     */
    void addRecordCount(DataVal category, double value);

    double getConfidence(DataVal category);

    /**
     * Sets (replaces) the confidence of a category.
     */
    void addConfidence(DataVal category, double value);

    double getProbability(DataVal category);

    /**
     * Sets (replaces) the probability of a category.
     */
    void addProbability(DataVal category, double value);
}
