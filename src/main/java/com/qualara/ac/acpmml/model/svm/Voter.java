package com.qualara.ac.acpmml.model.svm;

import java.util.List;

/**
 * Turns the decision values of the machines of a classification model into a predicted category
 * (its encoder code), a confidence and a probability per target category.
 * <p>
 * A voter is made for one record: predict fills the probability array, and getConfidence and
 * getProbabilities read what the last predict left.
 */
public abstract class Voter {

    /** One slot per target category, indexed by encoder code; null when a voter has none. */
    protected double[] probablities;

    protected Voter() {
    }

    /**
     * Decides the category from one decision value (binary models).
     * 
     * @param machines the machines of the model
     * @param value the decision value of the first machine
     * @return the encoder code of the predicted category
     */
    public abstract double predict(List<VectorMachine> machines, Double value);

    /**
     * Decides the category from the decision values of all machines, values[i] belonging to
     * machines[i].
     * 
     * @param machines the machines of the model
     * @param values their decision values
     * @return the encoder code of the predicted category
     */
    public abstract double predict(List<VectorMachine> machines, List<Double> values);

    /**
     * @return the largest category probability of the last prediction, NaN when the voter has no
     *         probabilities
     */
    public double getConfidence() {
        if (probablities == null || probablities.length == 0) {
            return Double.NaN;
        }
        double max = probablities[0];
        for (int i = 1; i < probablities.length; i++) {
            if (probablities[i] > max) {
                max = probablities[i];
            }
        }
        return max;
    }

    /**
     * @return the category probabilities of the last prediction by encoder code, or null
     */
    public double[] getProbabilities() {
        return probablities;
    }

    /**
     * Index of the largest value; on ties the lowest index (the first category) wins.
     */
    protected static int indexOfMax(double[] values) {
        int best = 0;
        for (int i = 1; i < values.length; i++) {
            if (values[i] > values[best]) {
                best = i;
            }
        }
        return best;
    }

    /**
     * The probability that a machine's decision value stands for the category on the side above
     * its threshold: the logistic function of the distance from the threshold, so a value on the
     * threshold gives 0.5.
     */
    protected static double upperSideProbability(double value, double threshold) {
        return 1.0 / (1.0 + Math.exp(-(value - threshold)));
    }
}
