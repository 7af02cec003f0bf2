package com.qualara.ac.acpmml.model.svm;

import com.qualara.ac.acmetadata.Variable;

import java.util.Arrays;
import java.util.List;

/**
 * Two-class voting of a model written with the vendor extension, which names per machine the
 * response category: the category a decision value above the threshold stands for. The response
 * category gets the probability 1 / (1 + exp(-(value - threshold))), the other category of the
 * machine the rest; the more probable category is predicted (on exactly 0.5 the machine's target
 * category), and the confidence is its probability.
 */
public class SpssBinaryAgainstOneVoter extends Voter {

    public SpssBinaryAgainstOneVoter(Variable target) {
        super();
        probablities = new double[target.getEncoder().getNumOfCategories()];
    }

    @Override
    public double predict(List<VectorMachine> machines, Double value) {
        VectorMachine machine = machines.get(0);
        Arrays.fill(probablities, 0);
        int response = machine.getResponseCategory();
        int other = response == machine.getTargetCategory() ? machine.getAlternateTargetCategory() : machine
                .getTargetCategory();
        double p = upperSideProbability(value, machine.getThreshold());
        if (response >= 0 && response < probablities.length) {
            probablities[response] = p;
        }
        if (other >= 0 && other < probablities.length) {
            probablities[other] = 1 - p;
        }
        if (p > 0.5) {
            return response;
        }
        if (p < 0.5) {
            return other;
        }
        return machine.getTargetCategory();
    }

    @Override
    public double predict(List<VectorMachine> machines, List<Double> values) {
        return predict(machines, values.get(0));
    }
}
