package com.qualara.ac.cluster.twostep.model.clustering;

import com.qualara.ac.cluster.twostep.model.dist.Distance;

/**
 * A hierarchical agglomerative clustering algorithm: merges the closest cluster features under
 * its distance.
 */
public interface HACAlgorithm {
    Distance getDistance();

    void setDistance(Distance distance);
}
