/*
 * Logit link: getProbabilities passes the tables to the shared cumulative scheme in Normalization,
 * which applies inverseLink to the value of each table.
 */
package com.qualara.ac.acpmml.model.regression;

import com.qualara.ac.acmetadata.Variable;

import java.util.Map;

/**
 * When normalizationMethod="logit"
 * y = 1/(1+exp(-f(x)))
 */
public class LogitNormalization extends Normalization {

    @Override
    public double[] getProbabilities(Variable target, Map<Double, Double> categoryToEvaluation) {
        return linkProbabilities(target, categoryToEvaluation);
    }

    /**
     * Example: 0 gives 0.5, and ln 3 gives 0.75.
     */
    @Override
    protected double inverseLink(double value) {
        return 1.0 / (1.0 + Math.exp(-value));
    }
}
