package com.qualara.ac.acpmml.model.regression;

import com.qualara.ac.acmetadata.Variable;
import com.qualara.math.MissingValue;

import java.util.Map;

/**
 * When normalizationMethod="softmax": p_j = exp(y_j) / sum over k of exp(y_k). Example: values 1
 * and 0 give 0.731 and 0.269.
 */
public class SoftmaxNormalization extends Normalization {

    @Override
    public double[] getProbabilities(Variable target, Map<Double, Double> categoryToEvaluation) {
        double[] result = newResult(target);
        double max = -Double.MAX_VALUE;
        for (double value : categoryToEvaluation.values()) {
            if (!MissingValue.isMissing(value) && value > max) {
                max = value;
            }
        }
        // Shifting by the largest value keeps exp from overflowing and does not change the ratio.
        double sum = 0.0;
        for (double value : categoryToEvaluation.values()) {
            if (!MissingValue.isMissing(value)) {
                sum += Math.exp(value - max);
            }
        }
        for (Map.Entry<Double, Double> entry : categoryToEvaluation.entrySet()) {
            double value = entry.getValue();
            set(result, entry.getKey(), MissingValue.isMissing(value) ? 0.0 : Math.exp(value - max) / sum);
        }
        return finish(target, result);
    }
}
