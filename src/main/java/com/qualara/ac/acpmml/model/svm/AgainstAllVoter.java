package com.qualara.ac.acpmml.model.svm;

import com.qualara.ac.acmetadata.Variable;

import java.util.List;

/**
 * One-against-all voting: machine i separates its target category from all others. The machine
 * with the lowest decision value wins (the highest with maxWins), and its target category is the
 * prediction. The voter has no category probabilities: a plain one-against-all model reports
 * only the predicted value.
 */
public class AgainstAllVoter extends Voter {

    private final boolean maxWins;
    private final int numCategories;

    public AgainstAllVoter(Variable target, boolean maxWins) {
        super();
        this.maxWins = maxWins;
        this.numCategories = target.getEncoder().getNumOfCategories();
        this.probablities = null;
    }

    @Override
    public double predict(List<VectorMachine> machines, Double value) {
        VectorMachine machine = machines.get(0);
        boolean upper = value > machine.getThreshold();
        // Like a binary machine: the target category when the value is on the winning side.
        return (upper == maxWins) ? machine.getTargetCategory() : machine.getAlternateTargetCategory();
    }

    @Override
    public double predict(List<VectorMachine> machines, List<Double> values) {
        int winner = -1;
        double best = 0;
        for (int i = 0; i < machines.size() && i < values.size(); i++) {
            double value = values.get(i);
            int category = machines.get(i).getTargetCategory();
            if (category < 0 || category >= numCategories) {
                continue;
            }
            if (winner < 0 || (maxWins ? value > best : value < best)) {
                winner = i;
                best = value;
            }
        }
        return winner < 0 ? -1 : machines.get(winner).getTargetCategory();
    }
}
