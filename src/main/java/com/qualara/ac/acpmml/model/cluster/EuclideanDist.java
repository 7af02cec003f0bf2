package com.qualara.ac.acpmml.model.cluster;

/**
 * Euclidean distance between the means of the continuous fields of two cluster features:
 * sqrt(sum over k of w_k * (mean_a_k - mean_b_k)^2), where w_k is the field weight. A field missing
 * in either feature is left out.
 */
public class EuclideanDist extends TwoStepDist {

    @Override
    public double getDistance(CFRecord a, CFRecord b) {
        double[] meanA = a.getMean();
        double[] meanB = b.getMean();
        int[] nonMissingA = a.getCntOfNonContMissing();
        int[] nonMissingB = b.getCntOfNonContMissing();
        double sum = 0;
        int n = Math.min(meanA.length, meanB.length);
        for (int k = 0; k < n; k++) {
            if ((k < nonMissingA.length && nonMissingA[k] == 0) || (k < nonMissingB.length && nonMissingB[k] == 0)) {
                continue;
            }
            double w = k < variance.length ? variance[k] : 1.0;
            double d = meanA[k] - meanB[k];
            sum += w * d * d;
        }
        return Math.sqrt(sum);
    }
}
