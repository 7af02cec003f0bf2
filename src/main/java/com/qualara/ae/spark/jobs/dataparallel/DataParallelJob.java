/*
 * Runs a map-only or map-then-reduce job on Spark. Each input partition passes through
 * IndexMapFunc and then Mapper. When the job asks for reducers, the mapper output is repartitioned
 * into that many partitions with SparkPartitioner, sorted within each partition, and handed
 * through IndexMapFunc again to PoolReduceFunc. setup must be called before run, since the
 * broadcast job properties, accumulator and system info it stores feed every stage.
 */
package com.qualara.ae.spark.jobs.dataparallel;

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
 * Data parallel job implementation.
 *
 */
public class DataParallelJob implements SparkJob {

    private Broadcast<JobProperties> broadcast;
    private Accumulator<Map<String, Integer>> accumulator;
    private MapReduceSystemInfo systemInfo;

    @Override
    public DataParallelJob setup(Broadcast<JobProperties> broadcast, Accumulator<Map<String, Integer>> accumulator, MapReduceSystemInfo systemInfo) {
        this.broadcast = broadcast;
        this.accumulator = accumulator;
        this.systemInfo = systemInfo;
        return this;
    }

    @Override
    public JavaPairRDD<Binary, Binary> run(MapReduceJob job, JavaPairRDD<Binary, Binary> input) {
        // Zero reducers means the job is map-only, and the mapper output is returned without a
        // shuffle.
        int numberOfReducers = job.getNumberOfReducers(systemInfo);

        // The true flag keeps the existing partitioning through both steps, so no shuffle happens
        // on the map side.
        JavaPairRDD<Binary, Binary> mapperOut = input
                .mapPartitionsWithIndex(new IndexMapFunc(), true)
                .mapPartitionsToPair(new Mapper(broadcast, accumulator), true);

        if (numberOfReducers != 0) {
            SparkPartitioner sparkPartitioner = new SparkPartitioner(numberOfReducers, broadcast);
            // Sorting within each partition places equal keys next to each other, so the reduce
            // stage receives them one after another.
            JavaPairRDD<Binary, Binary> reducerInput = mapperOut.repartitionAndSortWithinPartitions(sparkPartitioner);
            JavaPairRDD<Binary, Binary> reducerOut = reducerInput
                    .mapPartitionsWithIndex(new IndexMapFunc(), true)
                    .mapPartitionsToPair(new PoolReduceFunc(broadcast, accumulator), true);
            return reducerOut;
        } else {
            return mapperOut;
        }
    }

    @Override
    public void terminate() {

    }
}
