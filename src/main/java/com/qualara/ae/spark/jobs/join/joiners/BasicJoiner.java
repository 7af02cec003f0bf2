/*
 * Base for joiners: takes the partition count of a two-branch join from RDDResolver, and gives
 * subclasses a terminate() that does nothing.
 */
package com.qualara.ae.spark.jobs.join.joiners;

import com.qualara.ae.spark.RDDResolver;
import com.qualara.ae.spark.jobs.join.Joiner;
import com.qualara.mapreduce.Binary;
import com.qualara.mapreduce.MapReduceSystemInfo;

import org.apache.spark.api.java.JavaPairRDD;

/**
 * What joiners share: how many partitions a join of two branches gets.
 */
public abstract class BasicJoiner implements Joiner {

    protected int getJoinPartitions(JavaPairRDD<Binary, Binary> left, JavaPairRDD<Binary, Binary> right,
            MapReduceSystemInfo systemInfo) {
        return RDDResolver.getPartitions(systemInfo, left, right);
    }

    @Override
    public void terminate() {
    }
}
