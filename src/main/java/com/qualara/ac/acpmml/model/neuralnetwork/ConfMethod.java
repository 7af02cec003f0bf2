package com.qualara.ac.acpmml.model.neuralnetwork;

/**
 * How the confidence of a categorical neural network prediction is computed from the category
 * probabilities: the winner's probability (SIMPLEMAX), its softmax (SOFTMAX), or the difference
 * to the next best category (DIFFENCE).
 */
public enum ConfMethod {
    SIMPLEMAX, SOFTMAX, DIFFENCE, unknow;
}
