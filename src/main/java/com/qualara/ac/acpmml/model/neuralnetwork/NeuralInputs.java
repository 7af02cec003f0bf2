package com.qualara.ac.acpmml.model.neuralnetwork;

import java.util.ArrayList;
import java.util.List;

/**
 * The PMML NeuralInputs element: the neural inputs in document order.
 */
public class NeuralInputs {

    private final List<NeuralInput> neuralInputs = new ArrayList<NeuralInput>();

    public List<NeuralInput> getAllNeuralInputs() {
        return neuralInputs;
    }

    public void addNeuralInput(NeuralInput neuralInput) {
        neuralInputs.add(neuralInput);
    }
}
