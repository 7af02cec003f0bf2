package com.qualara.ae.spark.jobs;

import com.qualara.mapreduce.Binary;

import org.apache.spark.api.java.JavaPairRDD;

/**
 * A Spark job reading several branches, which takes the cached RDD of a branch instead of
 * reading it again.
 */
public interface MultiRDDInput {

    void addInputRDD(String branch, JavaPairRDD<Binary, Binary> branchRdd);
}
