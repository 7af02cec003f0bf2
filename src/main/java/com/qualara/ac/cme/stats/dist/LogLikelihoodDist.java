/*
 * Scores how far apart two cluster entries are by how much a log-likelihood score falls when they
 * are merged, and rates an entry's tightness from its variances and category entropies.
 * getDistance clones and merges the entries, then reads each score through getZta, which runs
 * computeZta only when the entry's stored value is missing and caches the result on the entry. In
 * the non-missing counts, the continuous variables come first and one count per categorical
 * variable follows.
 */
package com.qualara.ac.cme.stats.dist;

import com.qualara.ac.cluster.twostep.model.CFEntry;
import com.qualara.ac.cme.settings.Settings;
import com.qualara.math.MissingValue;
import com.qualara.math.statistics.CCBitSet;

/**
 * Calculate the log-likelihood distance between two entries
 */
public class LogLikelihoodDist implements Distance {
    private int[] contVarIndex;
    private int[] catVarIndex = null;
    private int numCatVar = 0;
    private int[] catVarCntIndex;
    private CCBitSet catVarDrop = null;
    private CCBitSet contVarDrop = null;
    
    /**
     * Replaced by the settings value in the constructor.
     */
    private double deltaK = 0.1666666666666667;

    public LogLikelihoodDist(Settings settings) {
        contVarIndex = settings.getConts4AllModels();
        // The categories and their offsets are those of the first model.
        catVarIndex = settings.getModelSetting().get(0).getCatVarIndex();
        // These are cumulative end offsets into the category counts: with offsets {3,5}, variable
        // 0 uses nb[0..2] and variable 1 uses nb[3..4].
        catVarCntIndex = settings.getModelSetting().get(0).getCatVarCntIndex();
        numCatVar = catVarIndex.length;
        deltaK = settings.getConstantDeltaK();
        if (contVarIndex.length > 0) {
            contVarDrop = new CCBitSet(contVarIndex.length);
        }
        if (numCatVar > 0) {
            catVarDrop = new CCBitSet(numCatVar);
        }
    }
    
    /**
     * Distance measure for both categorical and continuous attributes
     */
    @Override
    public double getDistance(CFEntry s, CFEntry j) {
        double res = 0.0;

        // calculate a merged entry and get the distance
        CFEntry sj = s.clone();
        sj.merge(j);
        // After its first computation, the score of s and of j comes from the cache, so only the
        // merged entry's score is computed here.
        res = getZta(s) + getZta(j) - getZta(sj);
        return res;
    }
    
    private double getZta(CFEntry s) {
        double result;
        result = s.getZta();
        // A missing value means the score has not been computed yet.
        if (MissingValue.isMissing(result)) {
            result = computeZta(s);
            s.setZta(result);
        }
        return result;
    }
    
    private double computeZta(CFEntry s) {
        double t1 = 0.0;
        double t2 = 0.0;
        double[] sumSqua = s.getSumSquareds();
        long[] nonMis = s.getNonMissing();
        double[] nb = s.getNB();
        int catNonBegInd = 0;
        
        // distance measure for continuous attributes
        if (sumSqua != null) {
            // Categorical non-missing counts begin right after the continuous ones.
            catNonBegInd = sumSqua.length;
            for (int i = 0; i < sumSqua.length; i++) {
                if (nonMis[i] != 0 && !contVarDrop.get(i)) {
                    double mu = s.getSums()[i] / nonMis[i];
                    // This is the variance as mean of squares minus squared mean; for values 1 and
                    // 3, it is 10/2 - 2*2 = 1.
                    double newVariance = sumSqua[i] / nonMis[i] - mu * mu;
                    // deltaK keeps the log finite when the variance is zero, and each term is
                    // weighted by its non-missing count.
                    t1 += nonMis[i] * Math.log(deltaK + newVariance);
                }
            }
        }

        // distance measure for categorical attributes
        if (nb != null) {
            int start = 0;
            int end = 0;
            for (int i = 0; i < numCatVar; i++) {
                if (nonMis[catNonBegInd + i] != 0 && !catVarDrop.get(i)) {
                    start = (i > 0 ? catVarCntIndex[i-1] : 0);
                    end = catVarCntIndex[i];
                    double Ek = 0.0;
                    for (int k = start; k < end; k++) {
                        // A category with zero count is skipped, so it adds nothing to the
                        // entropy; for counts {2,2}, each qHat is 0.5 and Ek = ln 2.
                        double qHat = nb[k] / (double) nonMis[catNonBegInd + i];
                        if (qHat > 0) {
                            Ek -= qHat * Math.log(qHat);
                        }
                    }
                    // The entropy is weighted by the variable's non-missing count, matching the
                    // weighting of the continuous term.
                    t2 += nonMis[catNonBegInd + i] * Ek;
                }
            }
        }
        return -0.5 * t1 - t2;
    }
    
    /**
     * For an entry, we calculate it's tightness from the log of its variances
     * and the entropy of its categorical attributes
     */
    @Override
    public double getTightness(CFEntry j) {
        double t1 = 0.0;
        double t2 = 0.0;
        double[] sumSqua = j.getSumSquareds();
        long[] nonMis = j.getNonMissing();
        double[] nb = j.getNB();
        int catNonBegInd = 0;
        
        // calculate tightness for continuous attributes
        if (sumSqua != null) {
            catNonBegInd = sumSqua.length;
            for (int i = 0; i < sumSqua.length; i++) {
                if (nonMis[i] != 0) {
                    double mu = j.getSums()[i] / nonMis[i];
                    double newVariance = sumSqua[i] / nonMis[i] - mu * mu;
                    // Unlike computeZta, this ignores the drop sets and is unweighted; a zero
                    // variance adds log(1) = 0.
                    t1 += Math.log(1 + newVariance / deltaK);
                }
            }
        }

        // calculate tightness for categorical attributes
        if (nb != null) {
            int start = 0;
            int end = 0;
            for (int i = 0; i < numCatVar; i++) {
                if (nonMis[catNonBegInd + i] != 0) {
                    start = (i > 0 ? catVarCntIndex[i-1] : 0);
                    end = catVarCntIndex[i];
                    double Ek = 0.0;
                    for (int k = start; k < end; k++) {
                        double qHat = nb[k] / (double) nonMis[catNonBegInd + i];
                        if (qHat > 0) {
                            Ek -= qHat * Math.log(qHat);
                        }
                    }
                    t2 += Ek;
                }
            }
        }
        // Larger values mean more spread in the continuous variables and more mixed categories.
        return 0.5 * t1 + t2;
    }
}
