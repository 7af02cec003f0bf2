package com.qualara.ac.cluster.twostep.model.clustering;

import com.qualara.ac.cluster.twostep.model.dist.Distance;

/**
 * <p><h3> Base class of the Hierarchical Agglomerative Clustering algorithms</h3>
 */
public abstract class AbstractHAC implements HACAlgorithm
{

    public String copyright()
    {
        return "Copyright IBM Corp. 2011";
    }
    /**
     * distance
     * -Nullable
     */
    protected Distance dist;

    /**
     * <p>The constructor of AbstractHAC
     * @param distance the distance
     */
    protected AbstractHAC(Distance distance)
    {
        dist = distance;
    }

    /**
     * <p>Retrieve the distance
     * @return the {@link #dist}
     */
    public Distance getDistance()
    {
        return dist;
    }

    /**
     * <p>Set the distance
     * @param distance the distance to set
     */
    public void setDistance(Distance distance)
    {
        // Replaces the distance used by every later clustering call. A MatrixHAC built with its
        // no-argument constructor has none until this is called, and merging reads it.
        dist = distance;
    }

}
