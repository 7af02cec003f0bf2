package com.qualara.ac.acpmml.model.svm;

import com.qualara.ac.acmetadata.Variable;

import java.util.Arrays;
import java.util.List;

/**
 * Multi-class one-against-one voting of a model written with the vendor extension. Each machine
 * gives a pairwise probability for its two categories as in {@link SpssBinaryAgainstOneVoter}
 * (its response category gets 1 / (1 + exp(-(value - threshold)))). A category's probability is
 * the sum of its pairwise probabilities divided by the number of machines, so the probabilities
 * of k categories from k(k-1)/2 machines add up to 1; the most probable category is predicted (on
 * a tie the first in encoder order).
 */
public class SpssMultiAgainstOneVoter extends Voter {

    public SpssMultiAgainstOneVoter(Variable target) {
        super();
        probablities = new double[target.getEncoder().getNumOfCategories()];
    }

    @Override
    public double predict(List<VectorMachine> machines, Double value) {
        return predict(machines.subList(0, 1), Arrays.asList(value));
    }

    @Override
    public double predict(List<VectorMachine> machines, List<Double> values) {
        Arrays.fill(probablities, 0);
        int count = 0;
        for (int i = 0; i < machines.size() && i < values.size(); i++) {
            VectorMachine machine = machines.get(i);
            int response = machine.getResponseCategory();
            int other = response == machine.getTargetCategory() ? machine.getAlternateTargetCategory() : machine
                    .getTargetCategory();
            double p = upperSideProbability(values.get(i), machine.getThreshold());
            if (response >= 0 && response < probablities.length) {
                probablities[response] += p;
            }
            if (other >= 0 && other < probablities.length) {
                probablities[other] += 1 - p;
            }
            count++;
        }
        if (count > 0) {
            for (int i = 0; i < probablities.length; i++) {
                probablities[i] /= count;
            }
        }
        return indexOfMax(probablities);
    }
}
