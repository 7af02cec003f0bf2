package com.qualara.ac.acpmml.model.regression;

import com.qualara.ac.acmetadata.Variable;
import com.qualara.datarecord.DataVal;

import java.util.Map;

/**
 * Turns the values of the regression tables of a classification model into category
 * probabilities (the normalizationMethod of a PMML RegressionModel).
 */
public interface RegressionNormalization {

    /**
     * Computes the probability of each target category.
     * 
     * @param target the categorical target
     * @param categoryToEvaluation the value of each table, keyed by the encoded target category
     *            of the table, in table order
     * @return the probabilities indexed by encoded category; a category without a table gets 0
     */
    double[] getProbabilities(Variable target, Map<Double, Double> categoryToEvaluation);

    /**
     * @return the encoded category with the highest probability found by the last
     *         getProbabilities call, -1 before any call
     */
    double getCategoryWithMaxProbability();

    /**
     * Picks the category with the highest probability (the first one on a tie).
     * 
     * @param probabilities probabilities indexed by encoded category, as getProbabilities
     *            returns them
     * @return the category, or a null value when there is none
     */
    DataVal getCategoryWithMaxProbability(double[] probabilities);
}
