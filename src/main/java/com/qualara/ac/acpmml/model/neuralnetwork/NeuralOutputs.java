package com.qualara.ac.acpmml.model.neuralnetwork;

import java.util.ArrayList;
import java.util.List;

/**
 * The PMML NeuralOutputs element: the neural outputs, grouped by target.
 */
public class NeuralOutputs {

    private final List<NeuralOutput> neuralOutputs = new ArrayList<NeuralOutput>();

    public List<NeuralOutput> getNeuralOutputs() {
        return neuralOutputs;
    }

    public void addNeuralOutput(NeuralOutput neuralOutput) {
        neuralOutputs.add(neuralOutput);
    }
}
