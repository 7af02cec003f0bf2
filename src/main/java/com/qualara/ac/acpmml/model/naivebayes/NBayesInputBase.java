package com.qualara.ac.acpmml.model.naivebayes;

import com.qualara.ac.acmetadata.Variable;
import com.qualara.math.MissingValue;

import java.util.List;

/**
 * The conditional probabilities of one input given each target category. A categorical input
 * holds P(x = v | y = k) = n(v, k) / n(k) from its pair counts, with the threshold in place of a
 * zero; a continuous input holds the normal density with the mean and variance of each target
 * category (the threshold again as the lower bound).
 */
public class NBayesInputBase {

    private boolean isContinuous = false;
    private double threshold = 0.0;
    /** [input category code][target category code] */
    private double[][] probabilities = new double[0][0];
    private double[] means = new double[0];
    private double[] variances = new double[0];

    /**
     * Sets up a categorical input from its pair counts.
     * 
     * @param threshold the probability used for a zero count
     * @param allPairCounts the pair counts, one per input value
     * @param model the model, to encode the input values and the target values
     */
    public void setup(double threshold, List<PairCounts> allPairCounts, NaiveBayesBaseModel model) {
        this.isContinuous = false;
        this.threshold = threshold;
        Variable target = model.getTarget();
        int numTarget = target.getEncoder().getNumOfCategories();
        Variable input = allPairCounts.isEmpty() ? null : model.getVar(allPairCounts.get(0).getFieldName());
        int numInput = input != null && input.getEncoder() != null ? input.getEncoder().getNumOfCategories() : 0;
        numInput = Math.max(numInput, allPairCounts.size());
        double[][] counts = new double[numInput][numTarget];
        double[] totals = new double[numTarget];
        for (PairCounts pair : allPairCounts) {
            double code = input != null ? input.getEncoder().encodeConst(pair.getValue()) : MissingValue.getMissing();
            if (MissingValue.isMissing(code) || code < 0 || code >= numInput) {
                continue;
            }
            for (TargetValueCount tvc : pair.getTargetValueCounts()) {
                double k = target.getEncoder().encodeConst(tvc.getValue());
                if (MissingValue.isMissing(k) || k < 0 || k >= numTarget) {
                    continue;
                }
                counts[(int) code][(int) k] += tvc.getCount();
                totals[(int) k] += tvc.getCount();
            }
        }
        probabilities = new double[numInput][numTarget];
        for (int v = 0; v < numInput; v++) {
            for (int k = 0; k < numTarget; k++) {
                double p = totals[k] > 0 ? counts[v][k] / totals[k] : 0.0;
                probabilities[v][k] = p > 0 ? p : threshold;
            }
        }
    }

    /**
     * Sets up a continuous input from the Gaussian statistics of each target value.
     * 
     * @param threshold the lower bound of the density
     * @param allDistribution the statistics, one per target value, in target category order
     */
    public void setup(double threshold, List<TargetValueStat> allDistribution) {
        this.isContinuous = true;
        this.threshold = threshold;
        means = new double[allDistribution.size()];
        variances = new double[allDistribution.size()];
        for (int k = 0; k < allDistribution.size(); k++) {
            means[k] = allDistribution.get(k).getMean();
            variances[k] = allDistribution.get(k).getVariance();
        }
    }

    public boolean isContinuous() {
        return isContinuous;
    }

    /**
     * @param category the encoded input category
     * @param k the encoded target category
     * @return P(x = category | y = k); the threshold for a category without counts
     */
    public double getProbability(int category, int k) {
        if (category < 0 || category >= probabilities.length || k < 0 || k >= probabilities[category].length) {
            return threshold;
        }
        return probabilities[category][k];
    }

    /**
     * @param x the input value
     * @param k the encoded target category
     * @return the normal density of x for target category k, at least the threshold; 1 (no
     *         effect) for a missing x
     */
    public double getProbability(double x, int k) {
        if (MissingValue.isMissing(x) || k < 0 || k >= means.length) {
            return 1.0;
        }
        double variance = variances[k];
        if (!(variance > 0)) {
            return x == means[k] ? 1.0 : threshold;
        }
        double z = x - means[k];
        double density = Math.exp(-z * z / (2 * variance)) / Math.sqrt(2 * Math.PI * variance);
        return Math.max(density, threshold);
    }
}
