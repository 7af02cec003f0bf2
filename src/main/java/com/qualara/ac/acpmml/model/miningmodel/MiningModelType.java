package com.qualara.ac.acpmml.model.miningmodel;

/**
 * The form of a mining model: models under a Segmentation, embedded models (PMML 3 DecisionTree
 * and Regression children), or not known yet.
 */
public enum MiningModelType {
    segementation, embeddedModel, unknown;
}
