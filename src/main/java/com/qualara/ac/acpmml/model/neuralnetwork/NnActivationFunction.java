package com.qualara.ac.acpmml.model.neuralnetwork;

/**
 * The activationFunction of a PMML NeuralNetwork or NeuralLayer. Softmax stands for an output
 * layer whose outputs are normalized by softmax, NormalizedRadialBasis for a radial basis layer
 * normalized by softmax.
 */
public enum NnActivationFunction {
    threshold, logistic, tanh, identity, exponential, reciprocal, square, Gauss, sine, cosine, Elliott, arctan,
    sigmoid, radialBasis, NormalizedRadialBasis, Softmax, unknow;

    /**
     * @param value the attribute value, e.g. "logistic"
     * @return the function, or unknow for null or an unrecognized value
     */
    public static NnActivationFunction fromString(String value) {
        if (value != null) {
            for (NnActivationFunction f : values()) {
                if (f != unknow && f.name().equals(value.trim())) {
                    return f;
                }
            }
        }
        return unknow;
    }
}
