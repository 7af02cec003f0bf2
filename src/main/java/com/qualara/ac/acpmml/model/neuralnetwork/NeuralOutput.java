package com.qualara.ac.acpmml.model.neuralnetwork;

import com.qualara.ac.acpmml.transformations.TransformVar;

/**
 * A PMML NeuralOutput: the output neuron (by id) and the derived field that maps its value to the
 * target (a NormContinuous for a continuous target, a NormDiscrete per category otherwise).
 */
public class NeuralOutput {

    private final String outputNeuron;
    private final TransformVar derivedField;

    public NeuralOutput(String outputNeuron, TransformVar derivedField) {
        this.outputNeuron = outputNeuron;
        this.derivedField = derivedField;
    }

    public String getOutputNeuron() {
        return outputNeuron;
    }

    public TransformVar getDerivedField() {
        return derivedField;
    }

    @Override
    public String toString() {
        return "NeuralOutput [outputNeuron=" + outputNeuron + "]";
    }
}
