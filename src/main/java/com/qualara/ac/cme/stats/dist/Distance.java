package com.qualara.ac.cme.stats.dist;

import com.qualara.ac.cluster.twostep.model.CFEntry;

/**
 * Interface to calculate the distance between two entries, and the entry tightness
 */
public interface Distance {
    /**
     * Both entries must use the same attribute layout, since their arrays are indexed together.
     */
    public double getDistance(CFEntry s1, CFEntry s2);
    
    public double getTightness(CFEntry node);
}
