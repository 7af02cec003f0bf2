package com.qualara.ac.output.xmldata.pmml.neuralnetwork;

import java.util.List;

/**
 * Holds all the information about a single neuron in a neural network. We add
 * ConList to hold the connections to the previous layer in the Network and
 * store it under the Layer in NeuronList. bias is optional (not used for
 * inputs)
 */
public class Neuron {

    /**
     * Both MAX_VALUE defaults survive a null, empty or unparsable setter argument. Bias stays
     * Double.MAX_VALUE for neurons that never get one, such as inputs.
     */
    private int mNeuronId = Integer.MAX_VALUE;
    private double mBiasValue = Double.MAX_VALUE;
    private List<Conn> mConList;

    public Neuron() {
    }

    public void setId(String id) {
        // don't add a param we cannot parse
        if ( id != null && id.length() > 0 ) {
            try {
                mNeuronId = Integer.parseInt(id);
            } catch ( NumberFormatException e ) {}
        }
    }

    public void setBias(String biasValue) {
        // don't add a param we cannot parse
        if ( biasValue != null && biasValue.length() > 0 ) {
            try {
                mBiasValue = Double.parseDouble(biasValue);
            } catch ( NumberFormatException e ) {}
        }
    }

    public int getId() {
        return mNeuronId;
    }

    public double getBiasValue() {
        return mBiasValue;
    }

    public List<Conn> getConList() {
        return mConList;
    }

    /**
     * Keeps the caller's list itself, so later changes to that list show through getConList.
     */
    public void setConList(List<Conn> nList) {
        mConList = nList;
    }
}
