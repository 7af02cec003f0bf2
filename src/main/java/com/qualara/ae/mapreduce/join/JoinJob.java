package com.qualara.ae.mapreduce.join;

import com.qualara.mapreduce.job.MapReduceJob;

/**
 * The job of an equi-join: its properties name the branches ("@branchNumber", "@joinStream-1"
 * ...) whose map output, keyed by the join key, is joined.
 */
public interface JoinJob extends MapReduceJob {
}
