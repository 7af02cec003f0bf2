/*
 * Runs a non-equi join of exactly two branches on Spark. run reads the branch names from the job
 * properties and sums each branch's input sizes with branchSize. It records the smaller and larger
 * branch names in the shared configuration, then builds the map stage with IndexMapFunc and
 * NoSkipMapper. When the system reports reducer capacity, the map output is shuffled with
 * SparkPartitioner, sorted within partitions and reduced by PoolReduceFunc. canRun is the static
 * gate for this path, and build supplies the input RDD through RDDResolver with
 * GeneralizedInputFormat.
 */
package com.qualara.ae.spark.jobs.join;

import com.qualara.ae.mapreduce.join.nonequi.JoinJob;
import com.qualara.ae.sharedobjectmodel.locations.LocInfo;
import com.qualara.ae.spark.RDDResolver;
import com.qualara.ae.spark.functions.IndexMapFunc;
import com.qualara.ae.spark.functions.PoolReduceFunc;
import com.qualara.ae.spark.jobs.RddBuilder;
import com.qualara.ae.spark.jobs.dataparallel.SparkPartitioner;
import com.qualara.analyticframework.directorapi.plans.ExecutionPlan;
import com.qualara.analyticframework.directorapi.plans.NonEquiJoinPlan;
import com.qualara.mapreduce.Binary;
import com.qualara.mapreduce.hadoop.job.input.GeneralizedInputFormat;
import com.qualara.mapreduce.job.JobProperties;
import com.qualara.mapreduce.job.MapReduceJob;

import java.util.Collection;

import org.apache.hadoop.conf.Configuration;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.spark.api.java.JavaPairRDD;

/**
 * Spark version of {@link JoinJob}. Can join data from exactly two branches,
 * which is checked by the canRun() method.
 *
 */
public class SparkNonEquiJoinJob extends SparkJoinJob implements RddBuilder{

    private static final Logger log = Logger.getLogger(SparkNonEquiJoinJob.class);

    public SparkNonEquiJoinJob(Configuration configuration) {
        super(configuration);
    }

    @Override
    public JavaPairRDD<Binary, Binary> run(MapReduceJob job,
            JavaPairRDD<Binary, Binary> input) {

        // branchSize reads this field and casts it to JoinJob, so it must be assigned before the
        // two size lookups below.
        this.job = job;
        JobProperties props = job.getProperties();
        String leftBranchName = props.get("join_branch-1");
        String rightBranchName = props.get("join_branch-2");
        long leftBranchSize = branchSize(leftBranchName);
        long rightBranchSize = branchSize(rightBranchName);

        if(log.isEnabledFor(Level.DEBUG)){
            log.debug("nonequi joining left branch :" + leftBranchName + "["
                    + leftBranchSize + "] with right branch: "
                    + rightBranchName + "[" + rightBranchSize + "]");
        }
        // Ties go to the left branch here and to the right branch for @largerBranch, because the
        // second test is strict. For example, sizes 100 and 100 give smaller = left and larger =
        // right, so the two keys name different branches.
        configuration.set("@smallerBranch",
                leftBranchSize <= rightBranchSize ? leftBranchName
                        : rightBranchName);
        configuration.set(
                "@largerBranch",
                leftBranchSize > rightBranchSize ? leftBranchName
                        : rightBranchName);
        // Both steps pass true for preservesPartitioning. IndexMapFunc runs through
        // mapPartitionsWithIndex, so it sees each partition's index before NoSkipMapper consumes
        // the partition.
        JavaPairRDD<Binary, Binary> mapperOut = input.mapPartitionsWithIndex(
                new IndexMapFunc(), true).mapPartitionsToPair(
                new NoSkipMapper(broadcast, accumulator), true);

        int numberOfReducers = systemInfo.getReduceCapacity();
        if(log.isEnabledFor(Level.DEBUG)){
            log.debug("Using " + numberOfReducers + " reducer slots");
        }
        // With a reported capacity of zero or less, the shuffle and reduce stage is skipped and
        // the map output is returned as the job result.
        if (numberOfReducers > 0) {
            SparkPartitioner sparkPartitioner = new SparkPartitioner(
                    numberOfReducers, broadcast);
            // SparkPartitioner, built from the reducer count and the broadcast properties, picks
            // each key's target partition. repartitionAndSortWithinPartitions then sorts the keys
            // inside each partition during the same shuffle, before PoolReduceFunc reads them.
            JavaPairRDD<Binary, Binary> reducerInput = mapperOut
                    .repartitionAndSortWithinPartitions(sparkPartitioner);

            JavaPairRDD<Binary, Binary> reducerOut = reducerInput
                    .mapPartitionsWithIndex(new IndexMapFunc(), true)
                    .mapPartitionsToPair(new PoolReduceFunc(broadcast, accumulator), true);
            return reducerOut;
        }

        return mapperOut;
    }

    public static boolean canRun(MapReduceJob joinJob) {
        ExecutionPlan plan = joinJob.getAFExecutionPlan();

        if (plan instanceof NonEquiJoinPlan) {
            JobProperties props = joinJob.getProperties();
            int branchCount = 0;
            // Counts consecutive keys starting at join_branch-1 and stops at the first gap. For
            // example, join_branch-1, -2 and -4 count as 2 and pass the check.
            while (props.get("join_branch-" + (branchCount + 1)) != null) {
                branchCount++;
            }
            if (branchCount != 2) {
                if (log.isEnabledFor(Level.DEBUG)){
                    log.debug("Can not join " + branchCount + " branches with Spark ");
                }
                return false;
            } else {
                return true;
            }
        } else {
            // Any plan that is not a NonEquiJoinPlan falls through to the final false after this
            // warning.
            if (log.isEnabledFor(Level.WARN)) {
                log.warn("Unknown execution plan: " + plan.getClass().getName());
            }
        }
        return false;
    }

    /**
     * Computes the total size of the inputs of the given branch
     */
    private long branchSize(String branchName) {
        long sum = 0;
        // Relies on the job assigned in run being a JoinJob. A branch with no locations sums to 0.
        Collection<LocInfo> inputLocations = ((JoinJob) job).getBranchLocInfos(branchName);
        for (LocInfo locInfo : inputLocations) {
            sum += locInfo.getSize();
        }
        return sum;
    }

    @Override
    public JavaPairRDD<Binary, Binary> build(MapReduceJob job) {
        // The configuration passed here is the same object that run fills with the branch keys.
        return RDDResolver.resolve(job, configuration, GeneralizedInputFormat.class);
    }
}
