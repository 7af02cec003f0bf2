/*
 * Probit link: getProbabilities passes the tables to the shared cumulative scheme in
 * Normalization, which applies inverseLink, the standard normal CDF, to the value of each table.
 */
package com.qualara.ac.acpmml.model.regression;

import com.qualara.ac.acmetadata.Variable;
import com.qualara.math.statistics.DistributionFunctions;

import java.util.Map;

/**
 * when normalizationMethod="probit":
 * y = CDF(f(x))
 */
public class ProbitNormalization extends Normalization {

    @Override
    public double[] getProbabilities(Variable target, Map<Double, Double> categoryToEvaluation) {
        return linkProbabilities(target, categoryToEvaluation);
    }

    /**
     * Example: 0 gives 0.5, and 1.96 gives about 0.975.
     */
    @Override
    protected double inverseLink(double value) {
        return DistributionFunctions.cdfStdNorm(value);
    }
}
