/*
 * Wraps one list of NeuralInput entries. NeuralNetwork.getNeuralInput searches it only when
 * exactly one such wrapper is present.
 */
package com.qualara.ac.output.xmldata.pmml.neuralnetwork;

import java.util.List;

public class NeuralInputs {

    private List<NeuralInput> neuralInputList;

    public List<NeuralInput> getNeuralInputList() {
        return neuralInputList;
    }

    public void setNeuralInputList(List<NeuralInput> neuralInputList) {
        this.neuralInputList = neuralInputList;
    }

}
