package com.qualara.ac.acpmml.model.neuralnetwork;

/**
 * The normalizationMethod of a PMML NeuralNetwork or NeuralLayer.
 */
public enum NnNormalizationMethod {
    none, simplemax, softmax;

    /**
     * @param value the attribute value
     * @return the method; none for null or an unrecognized value
     */
    public static NnNormalizationMethod fromString(String value) {
        if ("softmax".equals(value)) {
            return softmax;
        }
        if ("simplemax".equals(value)) {
            return simplemax;
        }
        return none;
    }
}
