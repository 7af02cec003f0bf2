package com.qualara.ac.cluster.twostep.model.dist;

import com.qualara.ac.cluster.twostep.model.CFEntry;
import com.qualara.math.statistics.CCBitSet;

/**
 * Distance between two cluster feature entries, and the tightness of an entry, under one
 * measure. Both entries must have the same layout (continuous variables first, then the category
 * counts of the categorical ones).
 */
public interface Distance {
    /**
     * The distance between two entries, used to place entries in the CF tree.
     */
    double getDistance(CFEntry s1, CFEntry s2);

    /**
     * The distance between two clusters in the hierarchical agglomerative clustering.
     */
    double getDistance4HAC(CFEntry s1, CFEntry s2);

    /**
     * How spread the cases of one entry are: 0 for a single case.
     */
    double getTightness(CFEntry entry);

    /**
     * The tightness of the entry that merging the two entries would give.
     */
    default double getTightness(CFEntry s1, CFEntry s2) {
        CFEntry merged = s1.clone();
        merged.merge(s2);
        return getTightness(merged);
    }

    /**
     * A set bit leaves the variable at that position (continuous, categorical) out of the
     * distance; null keeps all.
     */
    void setSelectedList(CCBitSet cont, CCBitSet cat);
}
