package com.qualara.ac.acpmml.model.neuralnetwork;

/**
 * The place of a neural layer in the network: a hidden layer or the output layer.
 */
public enum LayerType {
    hidden, output;
}
