/*
 * Divides each category's table value by the sum of the non-missing values and passes the result
 * through finish.
 */
package com.qualara.ac.acpmml.model.regression;

import com.qualara.ac.acmetadata.Variable;
import com.qualara.math.MissingValue;

import java.util.Map;

/**
 * When normalizationMethod="simplemax": p_j = y_j / sum over k of y_k. Example: values 3 and 1
 * give 0.75 and 0.25.
 */
public class SimplemaxNormalization extends Normalization {

    @Override
    public double[] getProbabilities(Variable target, Map<Double, Double> categoryToEvaluation) {
        double[] result = newResult(target);
        double sum = 0.0;
        // Missing values add nothing, so values 3, missing and 1 still sum to 4.
        for (double value : categoryToEvaluation.values()) {
            if (!MissingValue.isMissing(value)) {
                sum += value;
            }
        }
        // A missing value, or a total of 0 from values such as 2 and -2, gives 0 instead of a
        // division by zero.
        for (Map.Entry<Double, Double> entry : categoryToEvaluation.entrySet()) {
            double value = entry.getValue();
            set(result, entry.getKey(), MissingValue.isMissing(value) || sum == 0.0 ? 0.0 : value / sum);
        }
        return finish(target, result);
    }
}
