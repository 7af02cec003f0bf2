/*
 * Cauchit link: getProbabilities hands the tables to the shared cumulative scheme in
 * Normalization, which calls inverseLink on the value of each table.
 */
package com.qualara.ac.acpmml.model.regression;

import com.qualara.ac.acmetadata.Variable;

import java.util.Map;

/**
 * when normalizationMethod="cauchit" y = 1/2 + arctan( f(x) )/pi
 */
public class CauchitNormalization extends Normalization {

    @Override
    public double[] getProbabilities(Variable target, Map<Double, Double> categoryToEvaluation) {
        return linkProbabilities(target, categoryToEvaluation);
    }

    /**
     * Example: 0 gives 0.5, and 1 gives 0.75.
     */
    @Override
    protected double inverseLink(double value) {
        return 0.5 + Math.atan(value) / Math.PI;
    }
}
