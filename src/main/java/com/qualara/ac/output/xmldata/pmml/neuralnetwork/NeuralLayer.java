/*
 * Holds one layer's activation and normalization names, its neuron count and its neurons, and maps
 * those names to a NeuralNetwork.activationFunctionType. The neuron count falls back to the size
 * of the neuron list when no count was set. The type lookup checks two combined normalization and
 * activation cases first, and only then looks at the activation name alone.
 */
package com.qualara.ac.output.xmldata.pmml.neuralnetwork;

import com.qualara.ac.output.xmldata.copyright.Copyright;

import java.util.List;

/**
 * Holds data regarding one layer in a neural network.
 * We'll add all the neurons in this layer to <code>NeuronList</code>
 *
 */
@Copyright
public class NeuralLayer {

    private String activationFunction;
    /**
     * Null until set; getActivationType then skips both combined cases and uses only the
     * activation name.
     */
    private String normalizationMethod   = null;
    private int numberOfNeurons;
    private List<Neuron> mNeuronList;

    public String getActivationFunction() {
        return activationFunction;
    }

    public void setActivationFunction(String activationFunction) {
        this.activationFunction = activationFunction;
    }

    public String getNormalizationMethod() {
        return normalizationMethod;
    }

    public void setNormalizationMethod(String normalizationMethod) {
        this.normalizationMethod = normalizationMethod;
    }

    public int getNumberOfNeurons() {
        // A zero count is treated as unset and replaced by the list size, so a layer given 3
        // neurons and no count reports 3. With no count and a null list it returns 0.
        if ( numberOfNeurons == 0 && mNeuronList != null ) return mNeuronList.size();
        return numberOfNeurons;
    }

    public void setNumberOfNeurons(int numberOfNeurons) {
        this.numberOfNeurons = numberOfNeurons;
    }

    public List<Neuron> getNeuronList() {
        return mNeuronList;
    }

    public void setNeuronList(List<Neuron> nList) {
        mNeuronList = nList;
    }

    public NeuralNetwork.activationFunctionType getActivationType() {
        NeuralNetwork.activationFunctionType retType = null;
        // Combined cases come first and all names match ignoring case: softmax normalization with
        // identity activation gives softmax, so such a layer never maps to plain identity.
        if ((normalizationMethod != null && normalizationMethod.equalsIgnoreCase("softmax")) && "identity".equalsIgnoreCase(activationFunction)) {
        	retType = NeuralNetwork.activationFunctionType.softmax;
        } else if ((normalizationMethod != null && normalizationMethod.equalsIgnoreCase("simplemax")) && "radialBasis".equalsIgnoreCase(activationFunction)) {
        	// Simplemax normalization with radialBasis activation gives normalizedRadialBasis
        	// rather than radialBasis.
        	retType =  NeuralNetwork.activationFunctionType.normalizedRadialBasis;
        } else if (activationFunction != null) {
            if ( activationFunction.equalsIgnoreCase("tanh") ) retType = NeuralNetwork.activationFunctionType.tanh;
            else if ( activationFunction.equalsIgnoreCase("identity") ) retType = NeuralNetwork.activationFunctionType.identity;
            else if ( activationFunction.equalsIgnoreCase("radialBasis") ) retType = NeuralNetwork.activationFunctionType.radialBasis;
            else if ( activationFunction.equalsIgnoreCase("logistic") ) retType = NeuralNetwork.activationFunctionType.logistic;
            else if ( activationFunction.equalsIgnoreCase("exponential") ) retType = NeuralNetwork.activationFunctionType.exponential;
            else if ( activationFunction.equalsIgnoreCase("reciprocal") ) retType = NeuralNetwork.activationFunctionType.reciprocal;
            else if ( activationFunction.equalsIgnoreCase("square") ) retType = NeuralNetwork.activationFunctionType.square;
            else if ( activationFunction.equalsIgnoreCase("Gauss") ) retType = NeuralNetwork.activationFunctionType.Gauss;
            else if ( activationFunction.equalsIgnoreCase("sine") ) retType = NeuralNetwork.activationFunctionType.sine;
            else if ( activationFunction.equalsIgnoreCase("cosine") ) retType = NeuralNetwork.activationFunctionType.cosine;
            else if ( activationFunction.equalsIgnoreCase("Elliott") ) retType = NeuralNetwork.activationFunctionType.Elliott;
            else if ( activationFunction.equalsIgnoreCase("arctan") ) retType = NeuralNetwork.activationFunctionType.arctan;
            else if ( activationFunction.equalsIgnoreCase("threshold") ) retType = NeuralNetwork.activationFunctionType.threshold;
        }

        // Null when the activation is null or matches none of the names, for example "relu".
        return retType;
    }
}
