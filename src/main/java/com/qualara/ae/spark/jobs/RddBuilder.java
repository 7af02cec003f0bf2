package com.qualara.ae.spark.jobs;

import com.qualara.mapreduce.Binary;
import com.qualara.mapreduce.job.MapReduceJob;

import org.apache.spark.api.java.JavaPairRDD;

/**
 * A Spark job that builds its input RDD itself (null: it reads its branches in run).
 */
public interface RddBuilder {

    JavaPairRDD<Binary, Binary> build(MapReduceJob job);
}
