package com.qualara.ac.acpmml.model.cluster;

/**
 * The log-likelihood distance of two-step clustering: d(a, b) = xi(a) + xi(b) - xi(a+b), with
 * xi(v) = -N_v * (sum over continuous k of 0.5 * log(var_k + var_vk) + sum over categorical k of
 * E_vk), where var_vk is the variance of field k in v, var_k the variance added per field, and
 * E_vk = -sum over categories l of (N_vkl / N_vk) * log(N_vkl / N_vk) the entropy of field k in v.
 * Fields with no value in a feature are left out for it.
 */
public class LoglikelihoodDist extends TwoStepDist {

    private final double adjustment;
    /** Cumulative category counts: the end offset of each categorical field in the count array. */
    private int[] catVarCntIndex = new int[0];

    /**
     * @param adjustment the adjustment of the variance term; values at or above 1 (including the
     *            default Double.MAX_VALUE) leave the variances as they are, smaller positive
     *            values are added to each variance
     */
    public LoglikelihoodDist(double adjustment) {
        this.adjustment = adjustment;
    }

    public void setCatVarCntIndex(int[] catVarCntIndex) {
        this.catVarCntIndex = catVarCntIndex != null ? catVarCntIndex : new int[0];
    }

    @Override
    public double getDistance(CFRecord a, CFRecord b) {
        double d = xi(a) + xi(b) - xi(merge(a, b));
        // Rounding can leave a tiny negative value for identical features.
        return d < 0 ? 0 : d;
    }

    private double xi(CFRecord v) {
        int n = v.getN();
        if (n == 0) {
            return 0;
        }
        double sum = 0;
        double[] var = v.getVariance();
        int[] nonMissing = v.getCntOfNonContMissing();
        for (int k = 0; k < var.length; k++) {
            if (k < nonMissing.length && nonMissing[k] == 0) {
                continue;
            }
            double added = k < variance.length ? variance[k] : 1.0;
            if (adjustment > 0 && adjustment < 1) {
                added += adjustment;
            }
            sum += 0.5 * Math.log(added + var[k]);
        }
        int[] counts = v.getCaseNb();
        int start = 0;
        for (int k = 0; k < catVarCntIndex.length; k++) {
            int end = Math.min(catVarCntIndex[k], counts.length);
            int total = 0;
            for (int l = start; l < end; l++) {
                total += counts[l];
            }
            double entropy = 0;
            if (total > 0) {
                for (int l = start; l < end; l++) {
                    if (counts[l] > 0) {
                        double p = (double) counts[l] / total;
                        entropy -= p * Math.log(p);
                    }
                }
            }
            sum += entropy;
            start = end;
        }
        return -n * sum;
    }

    /**
     * The feature of the union of two features.
     */
    private static CFRecord merge(CFRecord a, CFRecord b) {
        CFRecord m = new CFRecord();
        int na = a.getN();
        int nb = b.getN();
        int n = na + nb;
        m.setN(n);
        double[] meanA = a.getMean();
        double[] meanB = b.getMean();
        double[] varA = a.getVariance();
        double[] varB = b.getVariance();
        int[] nmA = a.getCntOfNonContMissing();
        int[] nmB = b.getCntOfNonContMissing();
        int k = Math.min(meanA.length, meanB.length);
        double[] mean = new double[k];
        double[] var = new double[k];
        int[] nonMissing = new int[k];
        for (int i = 0; i < k; i++) {
            // Weights are the numbers of cases with a value of the field.
            double wa = i < nmA.length ? nmA[i] : na;
            double wb = i < nmB.length ? nmB[i] : nb;
            double w = wa + wb;
            nonMissing[i] = (int) w;
            if (w == 0) {
                continue;
            }
            mean[i] = (wa * meanA[i] + wb * meanB[i]) / w;
            double va = i < varA.length ? varA[i] : 0;
            double vb = i < varB.length ? varB[i] : 0;
            // Pooled variance around the merged mean.
            var[i] = (wa * (va + (meanA[i] - mean[i]) * (meanA[i] - mean[i]))
                    + wb * (vb + (meanB[i] - mean[i]) * (meanB[i] - mean[i]))) / w;
        }
        m.setMean(mean);
        m.setVariance(var);
        m.setCntOfNonContMissing(nonMissing);
        int[] ca = a.getCaseNb();
        int[] cb = b.getCaseNb();
        int[] counts = new int[Math.max(ca.length, cb.length)];
        for (int i = 0; i < counts.length; i++) {
            counts[i] = (i < ca.length ? ca[i] : 0) + (i < cb.length ? cb[i] : 0);
        }
        m.setCaseNb(counts);
        return m;
    }
}
