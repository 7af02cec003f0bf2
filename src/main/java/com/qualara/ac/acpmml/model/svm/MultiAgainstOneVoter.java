package com.qualara.ac.acpmml.model.svm;

import com.qualara.ac.acmetadata.Variable;

import java.util.Arrays;
import java.util.List;

/**
 * One-against-one voting: each machine separates two categories and votes for its target category
 * when its decision value is below its threshold, for its alternate category otherwise. The
 * category with the most votes wins; on a tie the first category in encoder order. The probability
 * of a category is its share of the votes, e.g. with three machines 2, 1 and 0 votes give 2/3, 1/3
 * and 0.
 */
public class MultiAgainstOneVoter extends Voter {

    public MultiAgainstOneVoter(Variable target) {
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
        int voters = 0;
        for (int i = 0; i < machines.size() && i < values.size(); i++) {
            VectorMachine machine = machines.get(i);
            int category = values.get(i) < machine.getThreshold() ? machine.getTargetCategory() : machine
                    .getAlternateTargetCategory();
            if (category >= 0 && category < probablities.length) {
                probablities[category] += 1;
                voters++;
            }
        }
        if (voters > 0) {
            for (int i = 0; i < probablities.length; i++) {
                probablities[i] /= voters;
            }
        }
        return indexOfMax(probablities);
    }
}
