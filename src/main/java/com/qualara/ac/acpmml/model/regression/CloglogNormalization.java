/*
 * Complementary log-log link: getProbabilities passes the tables to the shared cumulative scheme
 * in Normalization, which applies inverseLink to the value of each table.
 */
package com.qualara.ac.acpmml.model.regression;

import com.qualara.ac.acmetadata.Variable;

import java.util.Map;

/**
 * when normalizationMethod="cloglog":
 * y = 1 - exp( -exp(f(x)) ) 
 */
public class CloglogNormalization extends Normalization {

    @Override
    public double[] getProbabilities(Variable target, Map<Double, Double> categoryToEvaluation) {
        return linkProbabilities(target, categoryToEvaluation);
    }

    /**
     * Example: 0 gives 1 - exp(-1), about 0.632.
     */
    @Override
    protected double inverseLink(double value) {
        return 1.0 - Math.exp(-Math.exp(value));
    }
}
