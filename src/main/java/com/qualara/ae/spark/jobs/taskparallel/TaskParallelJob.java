package com.qualara.ae.spark.jobs.taskparallel;

import com.qualara.ae.spark.SparkJob;
import com.qualara.ae.spark.functions.IndexGroupByFunc;
import com.qualara.ae.spark.functions.IndexMapFunc;
import com.qualara.ae.spark.functions.PoolGroupByReduceFunc;
import com.qualara.ae.spark.functions.TaskParallelMapper;
import com.qualara.mapreduce.Binary;
import com.qualara.mapreduce.MapReduceSystemInfo;
import com.qualara.mapreduce.job.JobProperties;
import com.qualara.mapreduce.job.MapReduceJob;

import java.util.Map;

import org.apache.spark.Accumulator;
import org.apache.spark.api.java.JavaPairRDD;
import org.apache.spark.broadcast.Broadcast;

/**
 * Provide the algorithm for task parallel, partition parallel or any other parallel way of running
 * a mapreduce job. It maps the input and, if the job has reducers, groups by key using default
 * parallelism and then reduces every key present in each partition.
 */
public class TaskParallelJob implements SparkJob {

	private Broadcast<JobProperties> broadcast;
	private Accumulator<Map<String, Integer>> accumulator;
	/**
	 * Used only to ask the job for its reducer count.
	 */
	private MapReduceSystemInfo systemInfo;	

	@Override
	public TaskParallelJob setup(Broadcast<JobProperties> broadcast,
			Accumulator<Map<String, Integer>> accumulator, MapReduceSystemInfo systemInfo) {
		this.broadcast = broadcast;
		this.accumulator = accumulator;
		this.systemInfo = systemInfo;
		return this;
	}

	@SuppressWarnings({ "serial" })
	@Override
	public JavaPairRDD<Binary, Binary> run(MapReduceJob job, JavaPairRDD<Binary, Binary> input) {
		
		JavaPairRDD<Binary, Binary> mapperOut = input
				.mapPartitionsWithIndex(new IndexMapFunc(), true)
				.mapPartitionsToPair(new TaskParallelMapper(broadcast, accumulator), true);
		
		// if the job has reducers we need to group+reduce
		// otherwise we will write out the mapped key-val
		int numberOfReducers = job.getNumberOfReducers(systemInfo);
		if (numberOfReducers > 0) {
			// The reducer count only decides whether to group at all. Grouping uses Spark's
			// default partitioning, not numberOfReducers.
			JavaPairRDD<Binary, Iterable<Binary>> groupedRDD = mapperOut.groupByKey();
			JavaPairRDD<Binary, Binary> reducerOut = groupedRDD
					.mapPartitionsWithIndex(new IndexGroupByFunc(), true)
					.mapPartitionsToPair(new PoolGroupByReduceFunc(broadcast, accumulator), true);
			return reducerOut;
		} else {
			// With zero or a negative reducer count there is no shuffle, and the mapper output is
			// returned as is.
			return mapperOut;
		}
		
	}

	@Override
	public void terminate() {
		
		
	}

}
