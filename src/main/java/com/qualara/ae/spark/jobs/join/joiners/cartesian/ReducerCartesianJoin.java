/*
 * Reuses the outer-join reducer unchanged for cartesian results, only passing the broadcast
 * properties and accumulator through to it.
 */
package com.qualara.ae.spark.jobs.join.joiners.cartesian;

import com.qualara.ae.spark.jobs.join.joiners.outer.ReducerOuterJoin;
import com.qualara.mapreduce.job.JobProperties;

import java.util.Map;

import org.apache.spark.Accumulator;
import org.apache.spark.broadcast.Broadcast;

/**
 *  
 * A reducer function to be used in the cartesian join.
 *
 */
public class ReducerCartesianJoin extends ReducerOuterJoin
{
    private static final long serialVersionUID = 16894425238481901L;

    public ReducerCartesianJoin(Broadcast<JobProperties> props, 
            Accumulator<Map<String, Integer>> accumulator) {
        super(props, accumulator);
    }

}
