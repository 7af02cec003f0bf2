/*
 * Holds one network output: the integer id of the output neuron and the DerivedField linked to it.
 * Both are plain fields with no checks.
 */
package com.qualara.ac.output.xmldata.pmml.neuralnetwork;

import com.qualara.ac.output.xmldata.copyright.Copyright;
import com.qualara.ac.output.xmldata.pmml.dictionary.DerivedField;

@Copyright
public class NeuralOutput {
    /**
     * Zero until set, because int fields default to 0.
     */
    private int outputNeuron;
    private DerivedField derivedField;
    public int getOutputNeuron() {
        return outputNeuron;
    }
    public void setOutputNeuron(int outputNeuron) {
        this.outputNeuron = outputNeuron;
    }
    public DerivedField getDerivedField() {
        return derivedField;
    }
    public void setDerivedField(DerivedField derivedField) {
        this.derivedField = derivedField;
    }
}
