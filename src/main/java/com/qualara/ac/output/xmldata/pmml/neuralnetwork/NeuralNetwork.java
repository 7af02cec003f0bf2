/*
 * Holds a neural network model: its function and algorithm names, a network-wide activation name,
 * the mining schema and explanation, and lists of layers, input groups and output groups. Callers
 * fill it through setters, then look up inputs by id or map the activation name to an enum. Each
 * layer maps its own activation through NeuralLayer.getActivationType, which returns values from
 * the same enum.
 */
package com.qualara.ac.output.xmldata.pmml.neuralnetwork;

import com.qualara.ac.output.xmldata.copyright.Copyright;
import com.qualara.ac.output.xmldata.pmml.common.MiningSchema;
import com.qualara.ac.output.xmldata.pmml.modelexplanation.ModelExplanation;

import java.util.List;

@Copyright
public class NeuralNetwork {

    /**
     * Shared with NeuralLayer. Softmax and normalizedRadialBasis come only from NeuralLayer's
     * combined cases, while the other constants are matched against activation names ignoring
     * case.
     */
    public enum activationFunctionType {
        tanh,
        logistic,
        identity,
        radialBasis,
        softmax,
        simplemax,
        normalizedRadialBasis,
        threshold,
        exponential,
        reciprocal,
        square,
        Gauss,
        sine,
        cosine,
        Elliott,
        arctan
    }

    private String functionName;
    private String algorithmName;
    private String activationFunction;
    private MiningSchema miningSchema;
    private ModelExplanation modelExplanation;
    private List<NeuralLayer> neuralLayerList;
    /**
     * Only a list with exactly one entry is searched by getNeuralInput.
     */
    private List<NeuralInputs> neuralInputsList;
    private List<NeuralOutputs> neuralOutputsList;

    public String getFunctionName() {
        return functionName;
    }

    public void setFunctionName(String functionName) {
        this.functionName = functionName;
    }

    public String getAlgorithmName() {
        return algorithmName;
    }

    public void setAlgorithmName(String algorithmName) {
        this.algorithmName = algorithmName;
    }

    public String getActivationFunction() {
        return activationFunction;
    }

    public void setActivationFunction(String activationFunction) {
        this.activationFunction = activationFunction;
    }

    public MiningSchema getMiningSchema() {
        return miningSchema;
    }

    public void setMiningSchema(MiningSchema miningSchema) {
        this.miningSchema = miningSchema;
    }

    public ModelExplanation getModelExplanation() {
        return modelExplanation;
    }

    public void setModelExplanation(ModelExplanation modelExplanation) {
        this.modelExplanation = modelExplanation;
    }

    public List<NeuralLayer> getNeuralLayerList() {
        return neuralLayerList;
    }

    public void setNeuralLayerList(List<NeuralLayer> neuralLayerList) {
        this.neuralLayerList = neuralLayerList;
    }

    public List<NeuralInputs> getNeuralInputsList() {
        return neuralInputsList;
    }

    public void setNeuralInputList(List<NeuralInputs> neuralInputsList) {
        this.neuralInputsList = neuralInputsList;
    }

    public List<NeuralOutputs> getNeuralOutputsList() {
        return neuralOutputsList;
    }

    public void setNeuralOutputsList(List<NeuralOutputs> neuralOutputsList) {
        this.neuralOutputsList = neuralOutputsList;
    }

    /**
     * Searches only when there is exactly one input group; with zero or several groups it returns
     * null. The list must be set first, since size() is called on it directly.
     */
    public NeuralInput getNeuralInput(String id) {
        if(neuralInputsList.size()==1) {
            List<NeuralInput> neuralInputList = neuralInputsList.get(0).getNeuralInputList();
            for(NeuralInput neuralInput : neuralInputList) {
                // Compares text, so id "7" matches input 7, but "07" does not, because
                // String.valueOf(7) is "7".
                if(id.equals(String.valueOf(neuralInput.getId()))) {
                    return neuralInput;
                }
            }
        }
        // Also null when no input in the single group has that id.
        return null;
    }

    /**
     * Unlike NeuralLayer, no normalization is considered, and the activation name must be set
     * before calling, since equalsIgnoreCase is called on it directly.
     */
    public activationFunctionType getActivationType() {
        activationFunctionType retType = null;

        // Matching ignores case. Softmax, simplemax and normalizedRadialBasis have no branch here,
        // so the name "softmax" yields null.
        if ( activationFunction.equalsIgnoreCase("tanh") ) retType = activationFunctionType.tanh;
        else if ( activationFunction.equalsIgnoreCase("logistic") ) retType = activationFunctionType.logistic;
        else if ( activationFunction.equalsIgnoreCase("radialBasis") ) retType = activationFunctionType.radialBasis;
        else if ( activationFunction.equalsIgnoreCase("identity") ) retType = activationFunctionType.identity;
        else if ( activationFunction.equalsIgnoreCase("exponential") ) retType = activationFunctionType.exponential;
        else if ( activationFunction.equalsIgnoreCase("reciprocal") ) retType = activationFunctionType.reciprocal;
        else if ( activationFunction.equalsIgnoreCase("square") ) retType = activationFunctionType.square;
        else if ( activationFunction.equalsIgnoreCase("Gauss") ) retType = activationFunctionType.Gauss;
        else if ( activationFunction.equalsIgnoreCase("sine") ) retType = activationFunctionType.sine;
        else if ( activationFunction.equalsIgnoreCase("cosine") ) retType = activationFunctionType.cosine;
        else if ( activationFunction.equalsIgnoreCase("Elliott") ) retType = activationFunctionType.Elliott;
        else if ( activationFunction.equalsIgnoreCase("arctan") ) retType = activationFunctionType.arctan;
        else if ( activationFunction.equalsIgnoreCase("threshold") ) retType = activationFunctionType.threshold;

        // Null for any name not listed above.
        return retType;
    }
}
