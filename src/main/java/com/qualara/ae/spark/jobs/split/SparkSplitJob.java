/*
 * Maps each input partition, tagged with its index by IndexMapFunc, through Mapper using the
 * broadcast job properties and the shared accumulator, then groups the mapped pairs by key into a
 * computed number of partitions. Each post-shuffle partition is sorted by key in inKeyOrder,
 * tagged with its index by IndexGroupByFunc and reduced by PoolGroupByReduceFunc. setup must be
 * called before run, because run reads the broadcast, the accumulator and systemInfo.
 */
package com.qualara.ae.spark.jobs.split;

import com.qualara.ae.spark.SparkJob;
import com.qualara.ae.spark.functions.IndexGroupByFunc;
import com.qualara.ae.spark.functions.IndexMapFunc;
import com.qualara.ae.spark.functions.Mapper;
import com.qualara.ae.spark.functions.PoolGroupByReduceFunc;
import com.qualara.mapreduce.Binary;
import com.qualara.mapreduce.MapReduceSystemInfo;
import com.qualara.mapreduce.job.JobProperties;
import com.qualara.mapreduce.job.MapReduceJob;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.spark.Accumulator;
import org.apache.spark.api.java.JavaPairRDD;
import org.apache.spark.broadcast.Broadcast;

import scala.Tuple2;

public class SparkSplitJob implements SparkJob {

	private static final Logger log = Logger
			.getLogger(SparkSplitJob.class);

	private Broadcast<JobProperties> broadcast;
	private Accumulator<Map<String, Integer>> accumulator;
	/**
	 * Stays null until setup runs, so calling run first fails at getReduceCapacity.
	 */
	private MapReduceSystemInfo systemInfo = null;

	@Override
	public SparkSplitJob setup(Broadcast<JobProperties> broadcast,
			Accumulator<Map<String, Integer>> accumulator,
			MapReduceSystemInfo systemInfo) {
		this.broadcast = broadcast;
		this.accumulator = accumulator;
		this.systemInfo = systemInfo;
		return this;
	}

	@SuppressWarnings("serial")
	@Override
	public JavaPairRDD<Binary, Binary> run(MapReduceJob job,
			JavaPairRDD<Binary, Binary> input) {

		JavaPairRDD<Binary, Binary> mapperOut = input
				.mapPartitionsWithIndex(new IndexMapFunc(), true)
				.mapPartitionsToPair(new Mapper(broadcast, accumulator), true);

		int reducerNo = systemInfo.getReduceCapacity();
		int jobReducersNo = job.getNumberOfReducers(systemInfo);
		// A positive request is capped by the cluster capacity, so capacity 8 with 20 requested
		// gives 8. A request of zero or less falls to the else branch, so capacity 8 with 12
		// mapped partitions gives 12.
		if (jobReducersNo > 0) {
			// use the minimum between the available reducer slots and the user requested reducers
			if (log.isEnabledFor(Level.DEBUG))
				log.debug("Using " + jobReducersNo + " job reducers for groupyKey operation");
			reducerNo = Math.min(jobReducersNo, reducerNo);
		} else {
			// use the max value between the available reducer and the available input splits
			int rddSize = mapperOut.partitions().size();
			if (log.isEnabledFor(Level.DEBUG))
				log.debug("Using maximum between " + reducerNo + " reducer slots or " + rddSize + " RDD splits");
			reducerNo = Math.max(reducerNo, rddSize);
		}

		// Each group is then tagged with its post-shuffle partition index before it is reduced.
		// Each reducer reads its groups in key order, as in process.
		JavaPairRDD<Binary, Iterable<Binary>> groupedRDD = mapperOut.groupByKey(reducerNo)
				.mapPartitionsToPair(SparkSplitJob::inKeyOrder, true);
		JavaPairRDD<Binary, Binary> reducerOut = groupedRDD
				.mapPartitionsWithIndex(new IndexGroupByFunc(), true)
				.mapPartitionsToPair(new PoolGroupByReduceFunc(broadcast, accumulator), true);

		return reducerOut;

	}

	/**
	 * groupByKey does not order the groups within a partition, so this buffers every group of one
	 * partition in a list and sorts it with Binary.compareTo. Memory use grows with the
	 * partition's group count, and an empty partition yields an empty iterator.
	 */
	private static Iterator<Tuple2<Binary, Iterable<Binary>>> inKeyOrder(Iterator<Tuple2<Binary, Iterable<Binary>>> groups) {
		List<Tuple2<Binary, Iterable<Binary>>> sorted = new ArrayList<Tuple2<Binary, Iterable<Binary>>>();
		groups.forEachRemaining(sorted::add);
		sorted.sort((a, b) -> a._1().compareTo(b._1()));
		return sorted.iterator();
	}

	@Override
	public void terminate() {
		// empty
	}

}
