/*
 * Builds an anti join by chaining full outer joins over every branch RDD, in the iteration order
 * of the map's values. It then passes the combined pairs to ReducerAntiJoin, which decides per key
 * which records survive. At least two branches are required, since the iterator is advanced twice
 * without a check.
 */
package com.qualara.ae.spark.jobs.join.joiners.anti;

import com.qualara.ae.mapreduce.join.JoinJob;
import com.qualara.ae.spark.functions.IndexMapFunc;
import com.qualara.ae.spark.jobs.join.joiners.outer.OuterJoiner;
import com.qualara.mapreduce.Binary;
import com.qualara.mapreduce.MapReduceSystemInfo;
import com.qualara.mapreduce.job.JobProperties;

import java.util.Iterator;
import java.util.Map;

import org.apache.spark.Accumulator;
import org.apache.spark.api.java.JavaPairRDD;
import org.apache.spark.broadcast.Broadcast;

public class AntiJoiner extends OuterJoiner {

	public AntiJoiner(JoinJob job, Broadcast<JobProperties> broadcast,
			Accumulator<Map<String, Integer>> accumulator, MapReduceSystemInfo systemInfo) {
		super(job, broadcast, accumulator, systemInfo);
	}
	
    @Override
    public JavaPairRDD<Binary, Binary> join(Map<String, JavaPairRDD<Binary, Binary>> branchStreams)
    {
        Iterator<JavaPairRDD<Binary, Binary>> streamsIterator = branchStreams.values().iterator();
        JavaPairRDD<Binary, Binary> leftDataStream = streamsIterator.next();
        JavaPairRDD<Binary, Binary> rightDataStream = streamsIterator.next();

        // The partition count is derived from the first two streams only and is reused for every
        // later join in the chain.
        int partitionsNo = getJoinPartitions(leftDataStream, rightDataStream, systemInfo);
        JavaPairRDD compoundJoin = leftDataStream.fullOuterJoin(rightDataStream, partitionsNo);
        while (streamsIterator.hasNext())
        {
            compoundJoin = compoundJoin.fullOuterJoin(streamsIterator.next(), partitionsNo);
        }

        // The compound RDD is raw after chaining, and its values nest the per-branch results, so
        // ReducerAntiJoin receives the full outer join shape.
        JavaPairRDD<Binary, Binary> outRet = compoundJoin.mapPartitionsWithIndex(new IndexMapFunc(), true).mapPartitionsToPair(new ReducerAntiJoin(broadcast, accumulator), true);
        return outRet;
    }

}
