package com.qualara.ac.acpmml.model.regression;

import com.qualara.math.MissingValue;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * One PMML RegressionTable: an intercept plus the terms of the predictors. For classification
 * each table belongs to one target category, held in its encoded form.
 */
public class RegressionTable {

    private final double intercept;
    private final double targetCategory;
    private final List<Predictor> predictors = new ArrayList<Predictor>();

    /**
     * @param intercept the intercept
     * @param targetCategory the encoded target category of a classification table; missing for
     *            regression
     */
    public RegressionTable(double intercept, double targetCategory) {
        this.intercept = intercept;
        this.targetCategory = targetCategory;
    }

    public double getIntercept() {
        return intercept;
    }

    /**
     * @return the encoded target category, missing for a regression table
     */
    public double getTargetCategory() {
        return targetCategory;
    }

    /**
     * @return the terms of the table; the list is modifiable and filled by the translator
     */
    public List<Predictor> getPredictors() {
        return predictors;
    }

    /**
     * Removes the terms that cannot change the value of the table: those whose coefficient is
     * missing or zero.
     */
    public void filterInvalid() {
        Iterator<Predictor> it = predictors.iterator();
        while (it.hasNext()) {
            double coefficient = it.next().getCoefficient();
            if (MissingValue.isMissing(coefficient) || coefficient == 0.0) {
                it.remove();
            }
        }
    }

    @Override
    public String toString() {
        return "RegressionTable [intercept=" + intercept + ", targetCategory=" + targetCategory + ", predictors="
                + predictors.size() + "]";
    }
}
