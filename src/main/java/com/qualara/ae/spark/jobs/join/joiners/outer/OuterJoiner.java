/*
 * Full-outer-joins every branch stream on its key, then turns each partition's joined items into
 * records. The first two streams are joined with a partition count taken from getJoinPartitions.
 * Each further stream is joined onto that result with the same count. Every partition then goes
 * through IndexMapFunc and into a ReducerOuterJoin that composes the output pairs.
 */
package com.qualara.ae.spark.jobs.join.joiners.outer;

import com.qualara.ae.mapreduce.join.JoinJob;
import com.qualara.ae.spark.functions.IndexMapFunc;
import com.qualara.ae.spark.jobs.join.joiners.BasicJoiner;
import com.qualara.mapreduce.Binary;
import com.qualara.mapreduce.MapReduceSystemInfo;
import com.qualara.mapreduce.job.JobProperties;

import java.util.Iterator;
import java.util.Map;

import org.apache.spark.Accumulator;
import org.apache.spark.api.java.JavaPairRDD;
import org.apache.spark.broadcast.Broadcast;

/**
 * Default Full Outer Join implementation of the abstract joiner
 */
public class OuterJoiner extends BasicJoiner{

    protected JoinJob job;
    protected Broadcast<JobProperties> broadcast;
    protected Accumulator<Map<String, Integer>> accumulator;
    protected MapReduceSystemInfo systemInfo;

    /**
     * Creates the full outer joiner
     */
    public OuterJoiner(JoinJob job,
                       Broadcast<JobProperties> broadcast,
                       Accumulator<Map<String, Integer>> accumulator, MapReduceSystemInfo systemInfo){
        this.job = job;
        this.broadcast = broadcast;
        this.accumulator = accumulator;
        this.systemInfo = systemInfo;
    }

    @Override
    public JavaPairRDD<Binary, Binary> join(
            final Map<String, JavaPairRDD<Binary, Binary>> branchStreams) {
        //at least 2 branch streams are expected here, further ones are chained
        Iterator<JavaPairRDD<Binary, Binary>> streamsIterator = branchStreams.values().iterator();
        // Streams are taken in the map's iteration order; with fewer than two streams, next throws
        // NoSuchElementException.
        JavaPairRDD<Binary, Binary> leftDataStream = streamsIterator.next();
        JavaPairRDD<Binary, Binary> rightDataStream = streamsIterator.next();

        int partitionsNo = getJoinPartitions(leftDataStream, rightDataStream, systemInfo);
        // Raw type, because each chained fullOuterJoin wraps the previous value as an Optional
        // inside a Tuple2, so the value type changes with every extra stream.
        JavaPairRDD compoundJoin = leftDataStream.fullOuterJoin(rightDataStream,
                partitionsNo);
        while (streamsIterator.hasNext()){
            compoundJoin = compoundJoin.fullOuterJoin(streamsIterator.next(), partitionsNo);
        }

        //now compose joined records per partition
        JavaPairRDD<Binary, Binary> outRet = compoundJoin.
                mapPartitionsWithIndex(new IndexMapFunc(),true).
                mapPartitionsToPair(new ReducerOuterJoin(broadcast, accumulator),true);
        return outRet;
    }

    @Override
    public void terminate(){
        // nothing to do
    }
}
