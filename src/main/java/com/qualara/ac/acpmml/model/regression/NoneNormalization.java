package com.qualara.ac.acpmml.model.regression;

import com.qualara.ac.acmetadata.Variable;
import com.qualara.math.MissingValue;

import java.util.Map;

/**
 * When normalizationMethod="none" (or "exp", which only applies to regression): the value of each
 * table is the probability of its category. One category without a table gets 1 minus the sum
 * of the others.
 */
public class NoneNormalization extends Normalization {

    @Override
    public double[] getProbabilities(Variable target, Map<Double, Double> categoryToEvaluation) {
        double[] result = newResult(target);
        double sum = 0.0;
        for (Map.Entry<Double, Double> entry : categoryToEvaluation.entrySet()) {
            double value = entry.getValue();
            if (!MissingValue.isMissing(value)) {
                set(result, entry.getKey(), value);
                sum += value;
            }
        }
        assignRest(result, categoryToEvaluation, Math.max(0.0, 1.0 - sum));
        return finish(target, result);
    }
}
