package com.qualara.ac.acpmml.model.neuralnetwork;

/**
 * A PMML Con element: the weight of the connection from a neural input or neuron (by id).
 */
public class Connection {

    private final String from;
    private final double weight;

    public Connection(String from, double weight) {
        this.from = from;
        this.weight = weight;
    }

    /**
     * @return the id of the neural input or neuron the connection comes from
     */
    public String getFrom() {
        return from;
    }

    public double getWeight() {
        return weight;
    }

    @Override
    public String toString() {
        return "Connection [from=" + from + ", weight=" + weight + "]";
    }
}
