/*
 * Collects a layer's neurons in the order they are added, together with the layer-level
 * activation, normalization, type, threshold, width and altitude that scoring reads for them.
 * Everything is set after construction, and getNeurons returns the live list, so adding through it
 * or through addNeuron has the same effect.
 */
package com.qualara.ac.acpmml.model.neuralnetwork;

import java.util.ArrayList;
import java.util.List;

/**
 * A PMML NeuralLayer: its neurons, its own activation function (unknow when the network's
 * applies), threshold and width (NaN when the network's apply) and normalization.
 */
public class NeuralLayer {

    private final List<Neuron> neurons = new ArrayList<Neuron>();
    private NnActivationFunction activFunc = NnActivationFunction.unknow;
    private NnNormalizationMethod normalizationMethod = NnNormalizationMethod.none;
    /**
     * Defaults to hidden, so an output layer has to be marked through setLayerType.
     */
    private LayerType layerType = LayerType.hidden;
    private double threshold = Double.NaN;
    private double width = Double.NaN;
    /**
     * Altitude also starts as NaN, like threshold and width, so an unset value reads as NaN rather
     * than 0.
     */
    private double altitude = Double.NaN;

    public List<Neuron> getNeurons() {
        return neurons;
    }

    /**
     * @return the neurons as an array, in layer order
     */
    public Neuron[] getNeuronArray() {
        // Builds a new array on each call, so changing the array does not change the layer's list;
        // the neurons themselves are shared.
        return neurons.toArray(new Neuron[neurons.size()]);
    }

    public void addNeuron(Neuron neuron) {
        neurons.add(neuron);
    }

    public NnActivationFunction getActivFunc() {
        return activFunc;
    }

    public void setActivFunc(NnActivationFunction activFunc) {
        this.activFunc = activFunc;
    }

    public NnNormalizationMethod getNormalizationMethod() {
        return normalizationMethod;
    }

    public void setNormalizationMethod(NnNormalizationMethod normalizationMethod) {
        this.normalizationMethod = normalizationMethod;
    }

    /**
     * @return true when the outputs of the layer are normalized by softmax
     */
    public boolean isSoftmax() {
        // Either setting alone is enough: a layer with activation Softmax and normalization none
        // still counts as softmax.
        return normalizationMethod == NnNormalizationMethod.softmax || activFunc == NnActivationFunction.Softmax;
    }

    public LayerType getLayerType() {
        return layerType;
    }

    public void setLayerType(LayerType layerType) {
        this.layerType = layerType;
    }

    public double getThreshold() {
        return threshold;
    }

    public void setThreshold(double threshold) {
        this.threshold = threshold;
    }

    public double getWidth() {
        return width;
    }

    public void setWidth(double width) {
        this.width = width;
    }

    public double getAltitude() {
        return altitude;
    }

    public void setAltitude(double altitude) {
        this.altitude = altitude;
    }

    @Override
    public String toString() {
        return "NeuralLayer [layerType=" + layerType + ", activFunc=" + activFunc + ", neurons=" + neurons.size()
                + "]";
    }
}
