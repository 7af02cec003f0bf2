package com.qualara.ae.spark.jobs.join;

import com.qualara.mapreduce.Binary;

import java.util.Map;

import org.apache.spark.api.java.JavaPairRDD;

/**
 * Joins the keyed map outputs of the branches (by branch name, in join order).
 */
public interface Joiner {

    JavaPairRDD<Binary, Binary> join(Map<String, JavaPairRDD<Binary, Binary>> branchStreams);

    void terminate();
}
