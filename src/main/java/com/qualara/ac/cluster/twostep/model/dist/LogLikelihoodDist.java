package com.qualara.ac.cluster.twostep.model.dist;

import com.qualara.ac.cluster.twostep.model.CFEntry;
import com.qualara.math.statistics.CCBitSet;
import com.qualara.math.MissingValue;

/**
 * Log-likelihood distance of two-step clustering: d(s, j) = zta(s) + zta(j) - zta(s+j), with
 * zta(v) = -(sum over continuous k of 0.5 * n_vk * log(deltaK + var_vk) + sum over categorical k
 * of n_vk * E_vk), n_vk the cases of v with a value of k, var_vk their variance and E_vk the
 * entropy of the categories of k in v. It is the loss of log-likelihood from merging s and j.
 */
public class LogLikelihoodDist implements Distance {
    private final int numContVar;
    private final int numCatVar;
    /** Cumulative category counts: the end offset of each categorical variable in nb. */
    private final int[] catVarCntIndex;
    private final double deltaK;
    private CCBitSet contVarDrop = null;
    private CCBitSet catVarDrop = null;

    public LogLikelihoodDist(int[] contVarIndex, int[] catVarIndex, int[] catVarCntIndex, double deltaK) {
        this.numContVar = contVarIndex == null ? 0 : contVarIndex.length;
        this.numCatVar = catVarIndex == null ? 0 : catVarIndex.length;
        this.catVarCntIndex = catVarCntIndex;
        this.deltaK = deltaK;
    }

    @Override
    public void setSelectedList(CCBitSet cont, CCBitSet cat) {
        contVarDrop = cont;
        catVarDrop = cat;
    }

    @Override
    public double getDistance(CFEntry s, CFEntry j) {
        CFEntry sj = s.clone();
        sj.merge(j);
        double d = getZta(s) + getZta(j) - getZta(sj);
        // Rounding can leave a tiny negative value for identical entries.
        return d < 0 ? 0 : d;
    }

    @Override
    public double getDistance4HAC(CFEntry s, CFEntry j) {
        return getDistance(s, j);
    }

    /**
     * zta of an entry, kept in the entry until its statistics change. Kept only while no
     * variable is dropped, since the drop list changes it.
     */
    private double getZta(CFEntry s) {
        boolean cached = contVarDrop == null && catVarDrop == null;
        double result = cached ? s.getZta() : Double.NaN;
        if (MissingValue.isMissing(result)) {
            result = -(0.5 * sum(s, true, true) + sum(s, false, true));
            if (cached) {
                s.setZta(result);
            }
        }
        return result;
    }

    /**
     * Sum over the continuous variables (log(deltaK + variance), or with weighted false
     * log(1 + variance / deltaK)) or over the categorical ones (the entropy), weighted by the
     * number of cases with a value when weighted is true.
     */
    private double sum(CFEntry s, boolean continuous, boolean weighted) {
        double result = 0.0;
        long[] nonMis = s.getNonMissing();
        if (continuous) {
            double[] sums = s.getSums();
            double[] sumSqua = s.getSumSquareds();
            for (int i = 0; sums != null && i < numContVar; i++) {
                if (nonMis[i] != 0 && (contVarDrop == null || !contVarDrop.get(i))) {
                    double mu = sums[i] / nonMis[i];
                    double variance = Math.max(0.0, sumSqua[i] / nonMis[i] - mu * mu);
                    result += weighted ? nonMis[i] * Math.log(deltaK + variance) : Math.log(1 + variance / deltaK);
                }
            }
        } else {
            double[] nb = s.getNB();
            for (int i = 0; nb != null && i < numCatVar; i++) {
                long n = nonMis[numContVar + i];
                if (n != 0 && (catVarDrop == null || !catVarDrop.get(i))) {
                    double entropy = 0.0;
                    for (int k = i > 0 ? catVarCntIndex[i - 1] : 0; k < catVarCntIndex[i]; k++) {
                        double q = nb[k] / n;
                        if (q > 0) {
                            entropy -= q * Math.log(q);
                        }
                    }
                    result += weighted ? n * entropy : entropy;
                }
            }
        }
        return result;
    }

    /**
     * The tightness of an entry: sum over continuous k of 0.5 * log(1 + var_k / deltaK) plus the
     * entropies of the categorical variables; 0 for a single case.
     */
    @Override
    public double getTightness(CFEntry entry) {
        return 0.5 * sum(entry, true, false) + sum(entry, false, false);
    }
}
