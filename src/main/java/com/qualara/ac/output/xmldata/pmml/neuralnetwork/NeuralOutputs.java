/*
 * Wraps one list of NeuralOutput entries. NeuralNetwork keeps a list of these wrappers.
 */
package com.qualara.ac.output.xmldata.pmml.neuralnetwork;

import java.util.List;

public class NeuralOutputs {

    private List<NeuralOutput> neuralOutputList;

    public List<NeuralOutput> getNeuralOutputList() {
        return neuralOutputList;
    }

    public void setNeuralOutputList(List<NeuralOutput> neuralOutputList) {
        this.neuralOutputList = neuralOutputList;
    }

}
