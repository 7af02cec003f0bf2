package com.qualara.ae.mapreduce.join.nonequi;

import com.qualara.ae.sharedobjectmodel.locations.LocInfo;
import com.qualara.mapreduce.job.MapReduceJob;

import java.util.Collection;

/**
 * The job of a join on a condition other than equal keys, of two branches ("join_branch-1",
 * "join_branch-2").
 */
public interface JoinJob extends MapReduceJob {

    Collection<LocInfo> getBranchLocInfos(String branch);
}
