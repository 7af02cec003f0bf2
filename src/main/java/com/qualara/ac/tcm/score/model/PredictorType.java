package com.qualara.ac.tcm.score.model;

/**
 * The kind of a predictor of a score model: the lags of a series in a temporal causal model.
 */
public enum PredictorType {

    TCM
}
