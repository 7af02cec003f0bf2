/*
 * Holds one network input as a plain pair: an integer id and the DerivedField linked to it.
 * NeuralNetwork.getNeuralInput finds an entry by comparing the text form of this id.
 */
package com.qualara.ac.output.xmldata.pmml.neuralnetwork;

import com.qualara.ac.output.xmldata.copyright.Copyright;
import com.qualara.ac.output.xmldata.pmml.dictionary.DerivedField;

@Copyright
public class NeuralInput {

    private int id;
    private DerivedField derivedField;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public DerivedField getDerivedField() {
        return derivedField;
    }

    public void setDerivedField(DerivedField derivedField) {
        this.derivedField = derivedField;
    }
}
