/*
 * Log-log link: getProbabilities passes the tables to the shared cumulative scheme in
 * Normalization, which applies inverseLink to the value of each table.
 */
package com.qualara.ac.acpmml.model.regression;

import com.qualara.ac.acmetadata.Variable;

import java.util.Map;

/**
 * when normalizationMethod="loglog"
 * y = exp(-exp(-f(x)))
 */
public class LoglogNormalization extends Normalization {

    @Override
    public double[] getProbabilities(Variable target, Map<Double, Double> categoryToEvaluation) {
        return linkProbabilities(target, categoryToEvaluation);
    }

    /**
     * Example: 0 gives exp(-1), about 0.368.
     */
    @Override
    protected double inverseLink(double value) {
        return Math.exp(-Math.exp(-value));
    }
}
