package com.qualara.ae.spark.jobs.sort;

import com.qualara.ae.spark.RDDResolver;
import com.qualara.ae.spark.SparkJob;
import com.qualara.ae.spark.functions.IndexMapFunc;
import com.qualara.ae.spark.functions.Mapper;
import com.qualara.ae.spark.functions.PoolReduceFunc;
import com.qualara.mapreduce.Binary;
import com.qualara.mapreduce.MapReduceSystemInfo;
import com.qualara.mapreduce.job.JobProperties;
import com.qualara.mapreduce.job.MapReduceJob;

import java.util.Map;

import org.apache.spark.Accumulator;
import org.apache.spark.api.java.JavaPairRDD;
import org.apache.spark.broadcast.Broadcast;

/**
 * The SparkSortJob provide the algorithm used for sort the result set of a MapReduce job.
 * This first maps all the connections and then execute a sortByKey operation. This shuffles the data
 * so that the records end up ordered by key. Afterwards the sorted partitions are reduced.
 */
public class SparkSortJob implements SparkJob {

	private Broadcast<JobProperties> broadcast;
	private Accumulator<Map<String, Integer>> accumulator;
	private MapReduceSystemInfo systemInfo;

	@Override
	public SparkSortJob setup(Broadcast<JobProperties> broadcast, 
			Accumulator<Map<String, Integer>> accumulator,
			MapReduceSystemInfo systemInfo) {
		this.broadcast = broadcast;
		this.accumulator = accumulator;
		this.systemInfo = systemInfo;
		return this;
	}

	@SuppressWarnings({ "serial", "resource" })
	@Override
	public JavaPairRDD<Binary, Binary> run(MapReduceJob job,
			JavaPairRDD<Binary, Binary> input) {
		// adding only partition index to the key
		JavaPairRDD<Binary, Binary> mapperOut = input
				.mapPartitionsWithIndex(new IndexMapFunc(), true)
				.mapPartitionsToPair(new Mapper(broadcast, accumulator), true);
		// The partition count for the sort comes from the system info and the mapper output, not
		// from the job's reducer setting.
		int partitionsNo = RDDResolver.getPartitions(systemInfo, mapperOut);
		// Sorting ascending range-partitions the data, so every key in partition i sorts before
		// every key in partition i+1.
		JavaPairRDD<Binary, Binary> sortedRDD = mapperOut.sortByKey(true,
				partitionsNo);
		// The partition index is taken again after the sort, because the shuffle changed the
		// partitioning and the reducers must see the sorted RDD's indexes.
		JavaPairRDD<Binary, Binary> reducerOut = sortedRDD
				.mapPartitionsWithIndex(new IndexMapFunc(),
						true)
				.mapPartitionsToPair(
						new PoolReduceFunc(broadcast, accumulator),
						true);

		return reducerOut;
	}

	@Override
	public void terminate() {
		// ignore
	}

}
