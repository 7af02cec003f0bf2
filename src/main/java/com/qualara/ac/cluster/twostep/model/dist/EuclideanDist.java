package com.qualara.ac.cluster.twostep.model.dist;

import com.qualara.ac.cluster.twostep.model.CFEntry;
import com.qualara.math.statistics.CCBitSet;

/**
 * Euclidean distance between the centers of two entries, over the continuous variables only.
 */
public class EuclideanDist implements Distance {
    private final int numContVar;
    private CCBitSet contVarDrop = null;

    public EuclideanDist(int[] contVarIndex) {
        this.numContVar = contVarIndex == null ? 0 : contVarIndex.length;
    }

    @Override
    public void setSelectedList(CCBitSet cont, CCBitSet cat) {
        contVarDrop = cont;
    }

    @Override
    public double getDistance(CFEntry s, CFEntry j) {
        double dist = 0.0;
        for (int i = 0; s.getSums() != null && i < numContVar; i++) {
            if (contVarDrop == null || !contVarDrop.get(i)) {
                double d = mean(s, i) - mean(j, i);
                dist += d * d;
            }
        }
        return Math.sqrt(dist);
    }

    /**
     * Clusters are as far apart as their centers.
     */
    @Override
    public double getDistance4HAC(CFEntry s, CFEntry j) {
        return getDistance(s, j);
    }

    private static double mean(CFEntry s, int i) {
        long n = s.getNonMissing()[i];
        return n != 0 ? s.getSums()[i] / n : 0.0;
    }

    /**
     * The tightness of an entry: the root of the summed variances of its continuous variables.
     */
    @Override
    public double getTightness(CFEntry entry) {
        double tao = 0.0;
        for (int i = 0; entry.getSums() != null && i < numContVar; i++) {
            long n = entry.getNonMissing()[i];
            if (n != 0) {
                double mu = entry.getSums()[i] / n;
                tao += Math.max(0.0, entry.getSumSquareds()[i] / n - mu * mu);
            }
        }
        return Math.sqrt(tao);
    }
}
