package com.qualara.ac.acpmml.model.neuralnetwork;

/**
 * The kind of neural network: multilayer perceptron, radial basis function network or
 * self-organizing (Kohonen) map.
 */
public enum AlgType {
    MLP, RBF, SOM, unknow;
}
