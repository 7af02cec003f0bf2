package com.qualara.ae.spark.jobs.join.joiners.cartesian;

import com.qualara.ae.mapreduce.join.JoinJob;
import com.qualara.ae.spark.functions.IndexMapFunc;
import com.qualara.ae.spark.jobs.join.Joiner;
import com.qualara.mapreduce.Binary;
import com.qualara.mapreduce.job.JobProperties;

import java.util.Iterator;
import java.util.Map;

import org.apache.spark.Accumulator;
import org.apache.spark.api.java.JavaPairRDD;
import org.apache.spark.broadcast.Broadcast;

/**
 * Generates Cartesian product for all the passed data set. Performs
 * sequentially underlying cartesian operations.
 * 
 */
public class CartesianJoiner implements Joiner
{

    protected JoinJob job;

    protected Broadcast<JobProperties> broadcast;

    protected Accumulator<Map<String, Integer>> accumulator;

    public CartesianJoiner(JoinJob job, Broadcast<JobProperties> broadcast,
            Accumulator<Map<String, Integer>> accumulator)
    {
        this.job = job;
        this.broadcast = broadcast;
        this.accumulator = accumulator;
    }

    /**
     * Joins the given data set. Since there is no cartesian join function for
     * more than 2 data sets we have to perform them sequentially, the first
     * parameter of the second and more times is the newly created RDD (join) and
     * the second is always the original data set.
     */
    @Override
    public JavaPairRDD<Binary, Binary> join(Map<String, JavaPairRDD<Binary, Binary>> branchStreams)
    {

        // Needs at least two branches, or next() throws. Output size is the product of the branch
        // sizes, e.g. 10, 20 and 5 records give 1000 rows.
        Iterator<JavaPairRDD<Binary, Binary>> streamsIterator = branchStreams.values().iterator();
        JavaPairRDD<Binary, Binary> leftDataStream = streamsIterator.next();
        JavaPairRDD<Binary, Binary> rightDataStream = streamsIterator.next();

        // Raw type because each cartesian step nests the previous pair inside the new key, so the
        // element type changes with every branch.
        JavaPairRDD compoundJoin = leftDataStream.cartesian(rightDataStream);
        while (streamsIterator.hasNext())
        {
            compoundJoin = compoundJoin.cartesian(streamsIterator.next());
        }

        JavaPairRDD<Binary, Binary> outRet = compoundJoin.mapPartitionsWithIndex(new IndexMapFunc(), true).mapPartitionsToPair(new ReducerCartesianJoin(broadcast, accumulator), true);
        return outRet;
    }

    /**
     * No broadcast or other resource is created here, so there is nothing to release.
     */
    @Override
    public void terminate()
    {
        // nothing to do
    }

}
