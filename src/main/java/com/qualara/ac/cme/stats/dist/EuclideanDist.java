package com.qualara.ac.cme.stats.dist;

import com.qualara.ac.cluster.twostep.model.CFEntry;
import com.qualara.ac.cme.settings.Settings;
import com.qualara.math.statistics.CCBitSet;

/**
 * Calculate the euclidean distance between two entries,
 * This class can only handle continuous attributes
 */
public class EuclideanDist implements Distance {
    private int[] contVarIndex;
    private CCBitSet contVarDrop = null;

    public EuclideanDist(Settings settings) {
        contVarIndex = settings.getConts4AllModels();
        if (contVarIndex.length > 0) {
            contVarDrop = new CCBitSet(contVarIndex.length);
        }
    }
    
    /**
     * Distance measure for continuous attributes, only euclidean distance is used now
     */
    @Override
    public double getDistance(CFEntry s, CFEntry j) {
        double res = 0.0;
        double[] sumS = s.getSums();
        long[] nonMisS = s.getNonMissing();
        double[] sumJ = j.getSums();
        long[] nonMisJ = j.getNonMissing();
        
        // distance measure for continuous attributes
        double dist = 0.0;
        // If either entry has no sums the distance is 0; nonMissing arrays must be at least as
        // long as sumS.
        if (sumS != null && sumJ != null) {
            for (int i = 0; i < sumS.length; i++) {
                if (!contVarDrop.get(i)) {
                    double muS = 0.0;
                    double muJ = 0.0;
                    // An attribute with no non-missing values gets mean 0, so it still adds the
                    // other entry's squared mean.
                    if (nonMisS[i] != 0) {
                        muS = sumS[i] / nonMisS[i];
                    }
                    if (nonMisJ[i] != 0) {
                        muJ = sumJ[i] / nonMisJ[i];
                    }
                    dist += (muS - muJ) * (muS - muJ);
                }
            }
        }
        // Example: means 1 and 4 give dist 9 and a result of 3.
        if (dist > 0) {
            res = Math.sqrt(dist);
        }
        return res;
    }
    
    /**
     * For an entry, we calculate it's tightness by the std value of all its covered points
     */
    @Override
    public double getTightness(CFEntry j) {
        double res = 0.0;
        double[] sum = j.getSums();
        double[] sumSqua = j.getSumSquareds();
        long[] nonMis = j.getNonMissing();
        
        // calculate tightness for continuous attributes
        double tao = 0.0;
        // Unlike getDistance, dropped attributes still count here.
        if (sumSqua != null) {
            for (int i = 0; i < sumSqua.length; i++) {
                if (nonMis[i] != 0) {
                    double mu = sum[i] / nonMis[i];
                    // Variance as mean of squares minus squared mean; sums 6, squares 20, count 2
                    // give 10 - 9 = 1.
                    tao += sumSqua[i] / nonMis[i] - mu * mu;
                }
            }
        }
        if (tao > 0) {
            res = Math.sqrt(tao);
        }
        return res;
    }
}
