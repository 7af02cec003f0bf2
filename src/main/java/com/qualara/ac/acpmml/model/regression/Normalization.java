package com.qualara.ac.acpmml.model.regression;

import com.qualara.ac.acmetadata.Variable;
import com.qualara.ac.acpmml.base.ScoreUtils;
import com.qualara.datarecord.DataVal;
import com.qualara.math.MissingValue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class Normalization implements RegressionNormalization {

    /**
     * Stays -1 until a subclass assigns it; the getter returns it unchanged.
     */
    protected double categoryWithMaxProbability = -1;

    /**
     * The target of the last getProbabilities call, used to decode the winning category.
     */
    protected Variable target = null;

	@Override
	public double getCategoryWithMaxProbability() {
		return categoryWithMaxProbability;
	}

    @Override
    public DataVal getCategoryWithMaxProbability(double[] probabilities) {
        int winner = -1;
        double max = -Double.MAX_VALUE;
        if (probabilities != null) {
            for (int i = 0; i < probabilities.length; i++) {
                if (!MissingValue.isMissing(probabilities[i]) && probabilities[i] > max) {
                    max = probabilities[i];
                    winner = i;
                }
            }
        }
        categoryWithMaxProbability = winner;
        if (winner < 0 || target == null) {
            return target != null ? ScoreUtils.makeNullVal(target) : null;
        }
        return target.getEncoder().decode(winner);
    }

    /**
     * The inverse link function of the normalization method, mapping the value of one table to a
     * (cumulative) probability. The identity here.
     */
    protected double inverseLink(double value) {
        return value;
    }

    /**
     * Probabilities of the link methods (logit, probit, cloglog, loglog, cauchit). With two
     * categories the category of the first table gets the inverse link of its value and the other
     * category the rest. With more categories the tables give cumulative probabilities in table
     * order, P(category &lt;= j) = inverseLink(value of table j), and the last category (whose
     * table, if any, is the reference) gets the rest.
     */
    protected double[] linkProbabilities(Variable target, Map<Double, Double> categoryToEvaluation) {
        double[] result = newResult(target);
        List<Map.Entry<Double, Double>> tables = new ArrayList<Map.Entry<Double, Double>>(categoryToEvaluation.entrySet());
        int numOfCategories = result.length;
        if (tables.isEmpty()) {
            return finish(target, result);
        }
        // Tables that set a cumulative probability: all but the reference, which is the last table
        // when every category has one.
        int numOfCumulative = tables.size() >= numOfCategories ? numOfCategories - 1 : tables.size();
        double previous = 0.0;
        for (int j = 0; j < numOfCumulative; j++) {
            double cumulative = inverseLink(tables.get(j).getValue());
            cumulative = Math.min(1.0, Math.max(previous, cumulative));
            set(result, tables.get(j).getKey(), cumulative - previous);
            previous = cumulative;
        }
        double rest = Math.max(0.0, 1.0 - previous);
        if (numOfCumulative < tables.size()) {
            set(result, tables.get(tables.size() - 1).getKey(), rest);
        } else {
            assignRest(result, categoryToEvaluation, rest);
        }
        return finish(target, result);
    }

    /**
     * A probability array with one 0 entry per category of the target.
     */
    protected static double[] newResult(Variable target) {
        int n = target.getEncoder() != null ? target.getEncoder().getNumOfCategories() : 0;
        return new double[Math.max(n, 0)];
    }

    protected static void set(double[] result, Double category, double value) {
        if (category != null && !MissingValue.isMissing(category.doubleValue())) {
            int index = (int) category.doubleValue();
            if (index >= 0 && index < result.length) {
                result[index] = value;
            }
        }
    }

    /**
     * Gives the remaining probability to the one category that has no table, if there is exactly
     * one such category.
     */
    protected static void assignRest(double[] result, Map<Double, Double> categoryToEvaluation, double rest) {
        int missing = -1;
        for (int i = 0; i < result.length; i++) {
            if (!categoryToEvaluation.containsKey(Double.valueOf(i))) {
                if (missing != -1) {
                    return;
                }
                missing = i;
            }
        }
        if (missing != -1) {
            result[missing] = rest;
        }
    }

    /**
     * Keeps the target and the winning category of the probabilities and returns them.
     */
    protected double[] finish(Variable target, double[] probabilities) {
        this.target = target;
        int winner = -1;
        double max = -Double.MAX_VALUE;
        for (int i = 0; i < probabilities.length; i++) {
            if (!MissingValue.isMissing(probabilities[i]) && probabilities[i] > max) {
                max = probabilities[i];
                winner = i;
            }
        }
        this.categoryWithMaxProbability = winner;
        return probabilities;
    }

}
