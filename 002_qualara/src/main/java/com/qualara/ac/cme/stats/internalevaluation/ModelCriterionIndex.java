package com.qualara.ac.cme.stats.internalevaluation;

/**
 * A model selection criterion (such as AIC or BIC) of a clustering model. AcrossFeatureImportance
 * holds one but reads nothing from it.
 */
public interface ModelCriterionIndex {
}
