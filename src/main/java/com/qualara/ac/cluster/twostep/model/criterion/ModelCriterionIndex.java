package com.qualara.ac.cluster.twostep.model.criterion;

import com.qualara.ac.cluster.twostep.model.CFEntry;
import com.qualara.math.statistics.CCBitSet;

import java.util.List;

/**
 * An information criterion of a clustering (AIC or BIC): minus twice the log-likelihood of the
 * clusters plus a penalty for their parameters, summed over the selected variables. Smaller is
 * better.
 */
public interface ModelCriterionIndex {
    /**
     * A set bit drops the variable at that position from the index; null keeps all.
     */
    void setSelectedList(CCBitSet cont, CCBitSet cat);

    /**
     * The index of the clustering given by the subclusters, over all selected variables.
     */
    double getCriterionIndex(List<CFEntry> subclusters);

    /**
     * The share of variable k (an index into the VarList) in the index of the clustering.
     */
    double getCriterionIndexFeatureK(List<CFEntry> subclusters, int k);

    /**
     * The index of splitting the data into cluster cluInd and all the other clusters together.
     */
    double getOneClusterCI(List<CFEntry> clus, int cluInd, long allCaseNum);

    /**
     * The share of variable k, at position ind of the entry arrays, in getOneClusterCI.
     */
    double getOneClusterCIFeatrueK(List<CFEntry> clus, int cluInd, int k, int ind, long allCaseNum);

    /**
     * The share of variable k, at position ind of the entry arrays, in the index of the one
     * cluster clu.
     */
    double getOneCluCI0FeaK(CFEntry clu, int k, int ind, long allCaseNum);
}
