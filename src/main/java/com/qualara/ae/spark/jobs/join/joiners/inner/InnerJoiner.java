/*
 * Inner-joins branch RDDs in one of two ways. A broadcast join is used when the branch count is
 * within spark.msj.maxBranches and the branch with the fewest partitions is within
 * spark.msj.maxBroadcast. In that case small branches are wrapped in a KeyedBranch and broadcast,
 * and the chosen large branch is matched partition by partition through MSJReducerInnerJoin
 * without a shuffle. Otherwise the branches are chained with key joins, reshaped by PairToList and
 * combined by ReducerInnerJoin. terminate releases the broadcast created by the first path.
 */
package com.qualara.ae.spark.jobs.join.joiners.inner;

import com.qualara.ae.mapreduce.join.JoinJob;
import com.qualara.ae.spark.SparkJobRunner;
import com.qualara.ae.spark.functions.IndexMapFunc;
import com.qualara.ae.spark.jobs.join.KeyedBranch;
import com.qualara.ae.spark.jobs.join.PairToList;
import com.qualara.ae.spark.jobs.join.joiners.BasicJoiner;
import com.qualara.mapreduce.Binary;
import com.qualara.mapreduce.MapReduceSystemInfo;
import com.qualara.mapreduce.job.JobProperties;
import com.qualara.utilities.config.Config;
import com.qualara.utilities.functional.Tuple2;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.spark.Accumulator;
import org.apache.spark.api.java.JavaPairRDD;
import org.apache.spark.broadcast.Broadcast;

/**
 * Make use of simple join transformation.
 * 
 */
public class InnerJoiner extends BasicJoiner {
    private final static Logger log = Logger.getLogger(InnerJoiner.class);

    protected JoinJob job;

    protected Broadcast<JobProperties> broadcast;

    protected Accumulator<Map<String, Integer>> accumulator;
    protected MapReduceSystemInfo systemInfo;
    /**
     * Set only when the broadcast path is taken, which is why terminate checks it for null.
     */
    protected Broadcast<KeyedBranch> broadcastedBranch;

    public InnerJoiner(JoinJob job, Broadcast<JobProperties> broadcast,
	    Accumulator<Map<String, Integer>> accumulator, MapReduceSystemInfo systemInfo) {
	this.job = job;
	this.broadcast = broadcast;
	this.accumulator = accumulator;
	this.systemInfo = systemInfo;
    }

    @Override
    public JavaPairRDD<Binary, Binary> join(Map<String, JavaPairRDD<Binary, Binary>> branchStreams) {
	Iterator<JavaPairRDD<Binary, Binary>> streamsIterator = branchStreams.values().iterator();

	//MSJ
	if (branchStreams.size() <= Config.getInt("spark.msj.maxBranches", 2)) {
	    Tuple2<String, JavaPairRDD<Binary, Binary>> largeBranch = null;
	    Map.Entry<String, JavaPairRDD<Binary, Binary>> smallBranch = null;

	    long largePartition = 0;
	    long smallPartition = 0;
	    long broadcastSize = 0;
	    Map<String, JavaPairRDD<Binary, Binary>> broadcastable = new HashMap<String, JavaPairRDD<Binary, Binary>>();

	    // The first branch seeds both small and large. A later branch with at least as many
	    // partitions as the current small one becomes large, and one with fewer becomes small. For
	    // example, partition counts 3, 1, 5 give small = 1 and large = 5.
	    for (Map.Entry<String, JavaPairRDD<Binary, Binary>> branch : branchStreams.entrySet()) {

		int branchSize = branch.getValue().partitions().size();
		//init
		if(smallBranch == null && largeBranch == null){
		    smallBranch = branch;
		    largeBranch = new Tuple2<String, JavaPairRDD<Binary, Binary>>(branch.getKey(), branch.getValue());
		    largePartition = smallPartition = branchSize;
		    //see is broadcastable too
		    if (branchSize <= Config.getInt("spark.msj.maxBroadcast", 1)) {
			broadcastSize +=  branchSize;
			broadcastable.put(branch.getKey(), branch.getValue());
		    }
		    
		}else if(smallPartition <= branchSize){
		    largeBranch = new Tuple2<String, JavaPairRDD<Binary, Binary>>(branch.getKey(), branch.getValue());
		    largePartition = branchSize;
		} else if (smallPartition > branchSize) {
		    smallBranch = branch;
		    smallPartition = branchSize;
		    //see is broadcastable too
		    if (branchSize <= Config.getInt("spark.msj.maxBroadcast", 1)) {
			broadcastSize +=  branchSize;
			broadcastable.put(branch.getKey(), branch.getValue());
		    }
		} else{
		    //in this case we can not do anything, so do nothing
		    if (log.isEnabledFor(Level.WARN)){
			log.warn("We can not do MSJ on small data = " + broadcastSize + " splits");
			}
		    break;
		}
	    }
	    // The broadcast path needs at least one broadcastable partition, and the smallest branch
	    // itself must be within the broadcast limit. Otherwise control falls through to the
	    // shuffle join.
	    if(broadcastSize > 0 
		    && smallBranch.getValue().partitions().size() <= Config.getInt("spark.msj.maxBroadcast", 1)
		    && largeBranch != null){
		
		if(log.isEnabledFor(Level.DEBUG)){
		    log.debug("Spark MSJ with smallBranch splits=" + broadcastSize 
			    + " large branch(" + largeBranch._1() + ") splits: " + largeBranch._2().partitions().size());
		}

		// An inner join with a branch that has no partitions has no output, so that empty RDD is
		// returned directly.
		if(smallBranch.getValue().partitions().size() == 0){
		    return smallBranch.getValue();
		} 

		//broadcast
		broadcastedBranch = SparkJobRunner.getSparkContext().broadcast(new KeyedBranch(broadcastable));
		// Each partition of the large branch is streamed through MSJReducerInnerJoin, which looks
		// up every record's key in the broadcast KeyedBranch.
		JavaPairRDD<Binary, Binary> ret = largeBranch._2().mapPartitionsWithIndex(new IndexMapFunc(), false)
			.mapPartitionsToPair(new MSJReducerInnerJoin(broadcast, broadcastedBranch, accumulator));
		return ret;
	    }
	} else {
	    if(log.isEnabledFor(Level.DEBUG)){
		log.debug("Can not do MSJ on " + branchStreams.size() + " splits");
	    }
	}

	// The iterator was created before the broadcast attempt and never advanced, so this starts
	// from the first branch. At least two branches are required.
	JavaPairRDD<Binary, Binary> leftDataStream = streamsIterator.next();
	JavaPairRDD<Binary, Binary> rightDataStream = streamsIterator.next();

	int partitionsNo = getJoinPartitions(leftDataStream, rightDataStream, systemInfo);
	// PairToList turns each joined value pair back into a single value, so the result keeps the
	// Binary pair shape and can be joined with the next branch.
	JavaPairRDD<Binary, Binary> compoundJoin = leftDataStream.join(rightDataStream, partitionsNo)
		.mapToPair(new PairToList());
	while (streamsIterator.hasNext()) {
	    compoundJoin = compoundJoin
		    .join(streamsIterator.next(), partitionsNo)
		    .mapToPair(new PairToList());
	}

	JavaPairRDD<Binary, Binary> ret = compoundJoin.mapPartitionsWithIndex(new IndexMapFunc(), false)
		.mapPartitionsToPair(new ReducerInnerJoin(broadcast, accumulator));
	return ret;
    }

    @Override
    public void terminate() {
	// destroy(false) releases the broadcast without blocking. Any RDD still computed from it
	// afterwards cannot read it.
	if(broadcastedBranch != null){
	    broadcastedBranch.destroy(false);
	}
    }
}
