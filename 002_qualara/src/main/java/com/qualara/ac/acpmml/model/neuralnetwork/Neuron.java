package com.qualara.ac.acpmml.model.neuralnetwork;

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

    @Override
    public String toString() {
        return "Neuron [id=" + id + ", bias=" + bias + ", connections=" + connections.size() + "]";
    }
}
