package com.qualara.ac.acpmml.model.neuralnetwork;

import com.qualara.ac.acmetadata.Variable;

import java.util.ArrayList;
import java.util.List;

/**
 * A PMML Neuron: its id, bias, the width and altitude of a radial basis neuron (NaN when not
 * given, then the layer's or the network's value applies) and its incoming connections.
 */
public class Neuron {

    private final String id;
    private double bias = 0.0;
    private double width = Double.NaN;
    private double altitude = Double.NaN;
    private final List<Connection> connections = new ArrayList<Connection>();
    /**
     * Where the worker threads of a laid-out network find this neuron's inputs and output: per
     * connection the slot of the neuron it comes from (or -1) and its input variable (or null),
     * and this neuron's slot in the network's output values.
     */
    private int[] connectIndexs;
    private Variable[] variables;
    private int outputIndex = -1;

    public Neuron(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public double getBias() {
        return bias;
    }

    public void setBias(double bias) {
        this.bias = bias;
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

    public List<Connection> getConnections() {
        return connections;
    }

    public void addConnection(Connection connection) {
        connections.add(connection);
    }

    /**
     * The weights of the incoming connections, in their order.
     */
    public double[] getWeights() {
        double[] weights = new double[connections.size()];
        for (int i = 0; i < weights.length; i++)
            weights[i] = connections.get(i).getWeight();
        return weights;
    }

    public int[] getConnectIndexs() {
        return connectIndexs;
    }

    public void setConnectIndexs(int[] connectIndexs) {
        this.connectIndexs = connectIndexs;
    }

    public Variable[] getVariables() {
        return variables;
    }

    public void setVariables(Variable[] variables) {
        this.variables = variables;
    }

    public int getOutputIndex() {
        return outputIndex;
    }

    public void setOutputIndex(int outputIndex) {
        this.outputIndex = outputIndex;
    }

    @Override
    public String toString() {
        return "Neuron [id=" + id + ", bias=" + bias + ", connections=" + connections.size() + "]";
    }
}
