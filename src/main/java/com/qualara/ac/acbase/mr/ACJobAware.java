/*
 * Holds the map slot capacity, reduce slot capacity and block count of an analytics job, each
 * defaulting to 1. Every constructor ends in the four-argument one, which stores the given numbers
 * and then calls setProperties. Non-null values read from the properties therefore override the
 * arguments.
 */
package com.qualara.ac.acbase.mr;

import com.qualara.analyticframework.directorapi.plans.mixins.JobAware;

import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * A basic implement class of JobAware.
 */
public class ACJobAware implements JobAware
{

    private static Logger log = Logger.getLogger (ACJobAware.class);
    /**
     * Max capacity of map task slots
     */
    protected int maxMapCapacity = 1;

    /**
     * Max capacity of reduce task slots
     */
    private int maxReduceCapacity = 1;

    /**
     * Total blocks of current analytics job
     */
    private int totalBlocks = 1;

    /**
     * Constructor.
     */
    
    public ACJobAware(Properties props)
    {
        // Delegation passes 1 for each count that is not given.
        this(props, 1, 1);
    }

    public ACJobAware(Properties props,
                      int maxMapCapacity,
                      int maxReduceCapacity)
    {
        this(props, maxMapCapacity, maxReduceCapacity, 1);
    }

    public ACJobAware(Properties props,
                                     int maxMapCapacity,
                                     int maxReduceCapacity,
                                     int totalBlocks)
    {
        this.maxMapCapacity = maxMapCapacity;
        this.maxReduceCapacity = maxReduceCapacity;
        this.totalBlocks = totalBlocks;

        setProperties (props);
    }

    public int getMaxMapCapacity ()
    {
        return maxMapCapacity;
    }

    public int getMaxReduceCapacity ()
    {
        return maxReduceCapacity;
    }

    public int getTotalBlocks ()
    {
        return totalBlocks;
    }

    @Override
    public void setProperties (Properties props)
    {
        // A null Properties leaves all three values unchanged; each key overrides its field only
        // when getIntProperty returns non-null, so a missing key keeps the previous value.
        if (props != null)
        {
            Integer val = ACMapReduceUtils.getIntProperty("max.map.parallel.tasks", props);
            if (null != val)
            {
                maxMapCapacity = val;
            }
            // Logs the value in effect whether or not a property overrode it.
            log.debug ("Max map capacity: " + maxMapCapacity);

            val = ACMapReduceUtils.getIntProperty ("max.reduce.parallel.tasks", props);
            if (null != val)
            {
                maxReduceCapacity = val;
            }
            log.debug ("Max reduce capacity: " + maxReduceCapacity);

            val = ACMapReduceUtils.getIntProperty ("total.blocks", props);
            if (null != val)
            {
                totalBlocks = val;
            }
            log.debug ("Total blocks: " + totalBlocks);
        }
    }
}
