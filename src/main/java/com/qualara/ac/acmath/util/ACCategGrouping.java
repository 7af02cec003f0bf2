package com.qualara.ac.acmath.util;

import com.qualara.math.MissingValue;
import com.qualara.math.statistics.DistributionFunctions;

import java.util.ArrayList;

/**
 * Groups categories (for example clusters) by their mean of a continuous variable into high, low
 * and middle: each category mean is compared with the overall mean by a two-sided t test, with
 * the pooled variance of the means and N - C degrees of freedom (N records in C categories).
 * Categories with a significant difference are high or low by its sign; the others are middle.
 */
public class ACCategGrouping {

    private final int nCategs;
    private final double df;
    private final double[] tValues;
    private final double[] pValues;
    private final ArrayList<Integer> high = new ArrayList<Integer>();
    private final ArrayList<Integer> low = new ArrayList<Integer>();
    private final ArrayList<Integer> middle = new ArrayList<Integer>();

    /**
     * Computes the tests.
     *
     * @param varOfMeans per category, the variance of its mean (pooled variance / count)
     * @param means per category, the mean
     * @param counts per category, the number of records
     * @param sigLevel significance level of the tests
     */
    public ACCategGrouping(double[] varOfMeans, double[] means, double[] counts, double sigLevel) {
        nCategs = means.length;
        tValues = new double[nCategs];
        pValues = new double[nCategs];
        double total = 0.0;
        double sum = 0.0;
        for (int j = 0; j < nCategs; j++) {
            total += counts[j];
            sum += counts[j] * means[j];
        }
        df = total - nCategs;
        double grandMean = total > 0.0 ? sum / total : MissingValue.getMissing();
        for (int j = 0; j < nCategs; j++) {
            double t = MissingValue.getMissing();
            double p = MissingValue.getMissing();
            if (total > 0.0 && df > 0.0) {
                // the category mean is part of the grand mean: Var(mean_j - grand) = var_j * (1 - n_j/N)
                double var = varOfMeans[j] * (1.0 - counts[j] / total);
                double diff = means[j] - grandMean;
                if (var > 0.0) {
                    t = diff / Math.sqrt(var);
                    double cdf = DistributionFunctions.cdfT(-Math.abs(t), df);
                    p = MissingValue.isMissing(cdf) ? cdf : 2.0 * cdf;
                } else if (diff == 0.0) {
                    t = 0.0;
                    p = 1.0;
                }
            }
            tValues[j] = t;
            pValues[j] = p;
            if (!MissingValue.isMissing(p) && p < sigLevel) {
                if (t > 0.0) {
                    high.add(j);
                } else {
                    low.add(j);
                }
            } else {
                middle.add(j);
            }
        }
    }

    /**
     * Adds the category indices of each group to the lists, in increasing index order.
     */
    public void getCategGroups(ArrayList<Integer> highGroup, ArrayList<Integer> lowGroup,
            ArrayList<Integer> middleGroup) {
        highGroup.addAll(high);
        lowGroup.addAll(low);
        middleGroup.addAll(middle);
    }

    /**
     * Adds the t values of the high and the low categories to the lists, in the order of
     * {@link #getCategGroups}.
     */
    public void getTValues(ArrayList<Double> tHigh, ArrayList<Double> tLow) {
        for (int j : high) {
            tHigh.add(tValues[j]);
        }
        for (int j : low) {
            tLow.add(tValues[j]);
        }
    }

    /**
     * Adds the p values of the high and the low categories to the lists, in the order of
     * {@link #getCategGroups}.
     */
    public void getPValues(ArrayList<Double> pHigh, ArrayList<Double> pLow) {
        for (int j : high) {
            pHigh.add(pValues[j]);
        }
        for (int j : low) {
            pLow.add(pValues[j]);
        }
    }

    /** @return the degrees of freedom of the tests (N - C) */
    public double getDF() {
        return df;
    }
}
