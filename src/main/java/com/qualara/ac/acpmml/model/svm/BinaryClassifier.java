/*
 * Holds a single-machine SVM decision: predict compares one decision value against the first
 * machine's threshold and returns the chosen category index as a double. The maxWins flag sets
 * which side of the threshold picks the machine's target category. Each call also resets the
 * probabilities array so it is one-hot at that category.
 */
package com.qualara.ac.acpmml.model.svm;

import com.qualara.ac.acmetadata.Variable;

import java.util.Arrays;
import java.util.List;

public class BinaryClassifier extends Voter {

    /**
     * The probabilities array gets one slot per target category, so every category index a machine
     * can return must be below that count.
     */
    BinaryClassifier(boolean maxWins, Variable target) {
        super();
        this.maxWins = maxWins;
        probablities = new double[target.getEncoder().getNumOfCategories()];
    }

    @Override
    public double predict(List<VectorMachine> machines, Double value) {
        // A value exactly equal to the threshold goes to the alternate category in both modes. For
        // example, with threshold 0.0, maxWins false and a value of -0.4, the machine's target
        // category is chosen. With maxWins true, the same value gives the alternate category.
        int targetCategory = -1;

        // since it's a binary classifier, only one VectorMachine
        VectorMachine vectorMachine = machines.get(0);

        if (!maxWins) {
            if (value < vectorMachine.getThreshold()) {
                targetCategory = vectorMachine.getTargetCategory();
            } else {
                targetCategory = vectorMachine.getAlternateTargetCategory();
            }
        } else {
            if (value > vectorMachine.getThreshold()) {
                targetCategory = vectorMachine.getTargetCategory();
            } else {
                targetCategory = vectorMachine.getAlternateTargetCategory();
            }
        }
        // Clearing the array before setting the slot leaves exactly one entry at 1.0, so values
        // from an earlier call do not carry over.
        Arrays.fill(probablities, 0);
        probablities[targetCategory] = 1.0;
        return targetCategory;
    }

    @Override
    public double predict(List<VectorMachine> machines, List<Double> values) {
        // Only the first decision value is used, to match the single machine read above.
        return predict(machines, values.get(0));
    }

    /**
     * Field initializers run before the constructor body, so this false default does not override
     * the value passed to the constructor.
     */
    private boolean maxWins = false;
}
