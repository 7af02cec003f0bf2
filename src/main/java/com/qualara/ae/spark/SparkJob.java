/*
 * Contract for one Spark processing step: setup hands it broadcast job properties, a statistics
 * accumulator and system info, run turns an input pair RDD into an output RDD, and terminate ends
 * it.
 */
package com.qualara.ae.spark;

import com.qualara.mapreduce.Binary;
import com.qualara.mapreduce.MapReduceSystemInfo;
import com.qualara.mapreduce.job.JobProperties;
import com.qualara.mapreduce.job.MapReduceJob;

import java.util.Map;

import org.apache.spark.Accumulator;
import org.apache.spark.api.java.JavaPairRDD;
import org.apache.spark.broadcast.Broadcast;

public interface SparkJob {
	SparkJob setup( Broadcast<JobProperties> propertiesBroadcast,
				   Accumulator<Map<String, Integer>> executionStatisticsAccumulator,
				   MapReduceSystemInfo systemInfo );

	JavaPairRDD<Binary, Binary> run(MapReduceJob job, JavaPairRDD<Binary, Binary> input );

	void terminate();
}
