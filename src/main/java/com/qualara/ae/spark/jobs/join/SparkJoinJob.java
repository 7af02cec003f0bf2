/*
 * Builds one input stream per join branch and joins them with a Joiner chosen from the job's join
 * type. run reads the branch count and the names @joinStream-1 to @joinStream-N from the job
 * properties. It resolves each branch either from an RDD supplied earlier through addInputRDD or
 * from that branch's own input locations, runs BranchAwareMapper over it, and passes the streams
 * in branch order to the joiner. setup must be called before run, because the joiners and mappers
 * receive the broadcast, accumulator and system info it stores. canRun lets callers check
 * beforehand whether a job's plan, join type and branch count are supported.
 */
package com.qualara.ae.spark.jobs.join;

import com.qualara.ae.mapreduce.join.JoinJob;
import com.qualara.ae.sharedobjectmodel.locations.LocInfo;
import com.qualara.ae.spark.RDDResolver;
import com.qualara.ae.spark.SparkJob;
import com.qualara.ae.spark.functions.BranchAwareMapper;
import com.qualara.ae.spark.functions.IndexMapFunc;
import com.qualara.ae.spark.jobs.MultiRDDInput;
import com.qualara.ae.spark.jobs.RddBuilder;
import com.qualara.ae.spark.jobs.join.joiners.anti.AntiJoiner;
import com.qualara.ae.spark.jobs.join.joiners.cartesian.CartesianJoiner;
import com.qualara.ae.spark.jobs.join.joiners.inner.InnerJoiner;
import com.qualara.ae.spark.jobs.join.joiners.outer.OuterJoiner;
import com.qualara.ae.spark.utils.SparkUtils;
import com.qualara.analyticframework.directorapi.plans.ExecutionPlan;
import com.qualara.analyticframework.directorapi.plans.JoinExecutionPlan;
import com.qualara.mapreduce.Binary;
import com.qualara.mapreduce.MapReduceSystemInfo;
import com.qualara.mapreduce.hadoop.job.JobInputKeeper;
import com.qualara.mapreduce.job.JobProperties;
import com.qualara.mapreduce.job.MapReduceJob;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.spark.Accumulator;
import org.apache.spark.api.java.JavaPairRDD;
import org.apache.spark.broadcast.Broadcast;

/**
 * This class does the join of the RDDs based on the appropriate logic based on the join plan
 */
public class SparkJoinJob implements SparkJob, MultiRDDInput, RddBuilder {

    private static final Logger log = Logger.getLogger(SparkJoinJob.class);

    protected Configuration configuration;
    protected Broadcast<JobProperties> broadcast;
    protected Accumulator<Map<String, Integer>> accumulator;
    protected MapReduceJob job;
    protected MapReduceSystemInfo systemInfo;

    /**
     * RDDs supplied per branch name; when present, they are used instead of resolving that
     * branch's input.
     */
    protected Map<String, JavaPairRDD<Binary, Binary>> cacheBranchRdds = new HashMap<String, JavaPairRDD<Binary, Binary>>();

    /**
     * Joiner created by the latest run; terminate shuts it down.
     */
    protected Joiner joiner;

    public SparkJoinJob(Configuration configuration) {
        this.configuration = configuration;
    }

    @Override
    public SparkJoinJob setup(Broadcast<JobProperties> broadcast, Accumulator<Map<String, Integer>> accumulator, MapReduceSystemInfo systemInfo) {
        this.broadcast = broadcast;
        this.accumulator = accumulator;
        this.systemInfo = systemInfo;
        return this;
    }

    @Override
    public JavaPairRDD<Binary, Binary> run(MapReduceJob job, JavaPairRDD<Binary, Binary> input) {
        this.job = job;
        JobProperties props = job.getProperties();
        ExecutionPlan plan = job.getAFExecutionPlan();
        JoinExecutionPlan joinPlan = (JoinExecutionPlan) plan;
        JoinExecutionPlan.JoinType joinType = joinPlan.getJoinType();
        joiner = makeJoiner(joinType);
        // A missing @branchNumber gives 0 branches, and the joiner then receives an empty map.
        int branchCount = props.getInt("@branchNumber", 0);
        // LinkedHashMap keeps the branches in @joinStream numbering order for the joiner.
        Map<String, JavaPairRDD<Binary, Binary>> brancheStreams = new LinkedHashMap<String, JavaPairRDD<Binary, Binary>>();
        for (int i = 0; i < branchCount; i++) {
            // Stream names are numbered from 1: with a branch count of 2, the names come from
            // @joinStream-1 and @joinStream-2.
            String branchName = props.get("@joinStream-" + (i + 1));

            if (this.cacheBranchRdds.containsKey(branchName) && log.isEnabledFor(Level.DEBUG)) {
                log.debug("Use the RDD from cache for branch " + branchName);
            }
            JavaPairRDD<Binary, Binary> branchStream = makeJoinStream(props, branchName, joiner, joinType);
            brancheStreams.put(branchName, branchStream);
        }
        if (log.isEnabledFor(Level.DEBUG)) {
            log.debug(" joining branches :" + brancheStreams.keySet());
        }
        return joiner.join(brancheStreams);
    }

    /**
     * Any type other than Outer, Cartesian and Anti, Inner included, gets an InnerJoiner;
     * CartesianJoiner is the only one built without system info.
     */
    protected Joiner makeJoiner(JoinExecutionPlan.JoinType joinType) {
        switch (joinType) {
            case Outer:
                return new OuterJoiner((JoinJob) job, broadcast, accumulator, systemInfo);
            case Cartesian:
                return new CartesianJoiner((JoinJob) job, broadcast, accumulator);
            case Anti:
                return new AntiJoiner((JoinJob) job, broadcast, accumulator, systemInfo);
            default:
                return new InnerJoiner((JoinJob) job, broadcast, accumulator, systemInfo);
        }
    }

    protected JavaPairRDD<Binary, Binary> makeJoinStream(JobProperties jobProperties, String branchName, Joiner joiner, JoinExecutionPlan.JoinType joinType) {
        // Input locations are registered under the execution id plus the branch name, such as
        // exec1-left for id exec1 and branch left. input-branch-name in the shared configuration
        // holds only the branch handled most recently.
        JobInputKeeper.get().set(configuration.get("execution.id") + "-" + branchName, getInputLocations(branchName));
        configuration.set("input-branch-name", branchName);
        boolean useCachedRdd = cacheBranchRdds.containsKey(branchName);
        if (log.isEnabledFor(Level.DEBUG)) {
            log.debug("Branch " + branchName + " in cache RDD: " + useCachedRdd);
        }
        // A cached RDD is used as is, although the input locations above are still registered for
        // that branch.
        JavaPairRDD<Binary, Binary> right = useCachedRdd
                ? this.cacheBranchRdds.get(branchName)//resolve from cache
                : RDDResolver.resolve(job, configuration, JoinInputFormat.class);//resolve normally
        // Each branch gets its own BranchAwareMapper carrying the branch name and the default
        // emitter class for these job properties.
        return right.mapPartitionsWithIndex(new IndexMapFunc(), true)
                .mapPartitionsToPair(new BranchAwareMapper(broadcast, accumulator, branchName, SparkUtils.getDefaultEmitterClass(jobProperties)), true);
    }

    protected Collection<? extends LocInfo> getInputLocations(String branchName) {
        List<LocInfo> branchInputLocations = new ArrayList<LocInfo>();
        Collection<? extends LocInfo> allInputLocations = job.getInputLocations();
        for (LocInfo inputLoc : allInputLocations) {
            // Locations with no branch are never selected; matching is by exact branch name.
            if (inputLoc.getBranch() != null && inputLoc.getBranch().equals(branchName)) {
                branchInputLocations.add(inputLoc);//only the input locations for the current branch are selected
            }
        }
        if (log.isEnabledFor(Level.DEBUG)) {
            log.debug("Sellected input locations for " + branchName + " " + branchInputLocations);
        }
        return branchInputLocations;
    }

    public static boolean canRun(MapReduceJob joinJob) {
        ExecutionPlan plan = joinJob.getAFExecutionPlan();

        if (plan instanceof JoinExecutionPlan) {
            JoinExecutionPlan joinPlan = (JoinExecutionPlan) plan;
            JoinExecutionPlan.JoinType joinType = joinPlan.getJoinType();
            JobProperties props = joinJob.getProperties();
            int branchCount = props.getInt("@branchNumber", 0);
            // Anti joins are refused when there are more than two branches; with one or two
            // branches they pass.
            if (branchCount > 2 && joinType == JoinExecutionPlan.JoinType.Anti) {
                if (log.isEnabledFor(Level.WARN)) {
                    log.warn("Can not run " + joinType + " join with " + branchCount + " branches in Spark ");
                }
                return false;
            } else {
                // Only these four join types can run; any other type gets false.
                return joinType.equals(JoinExecutionPlan.JoinType.Inner)
                        || joinType.equals(JoinExecutionPlan.JoinType.Outer)
                        || joinType.equals(JoinExecutionPlan.JoinType.Anti)
                        || joinType.equals(JoinExecutionPlan.JoinType.Cartesian);
            }
        } else {
            // Any plan that is not a JoinExecutionPlan is logged and refused.
            if (log.isEnabledFor(Level.WARN)) {
                log.warn("Unknown execution plan: " + plan.getClass().getName());
            }
        }
        return false;
    }

    @Override
    public void addInputRDD(String branch, JavaPairRDD<Binary, Binary> branchRdd) {
        // The first RDD supplied for a branch is kept; later ones for the same name are ignored.
        if (!this.cacheBranchRdds.containsKey(branch)) {
            this.cacheBranchRdds.put(branch, branchRdd);
        }
    }

    @Override
    public JavaPairRDD<Binary, Binary> build(MapReduceJob job) {
        return null;
    }

    @Override
    public void terminate() {
        // joiner is null if run was never called, so there is nothing to terminate.
        if (this.joiner != null) {
            this.joiner.terminate();
        }
    }
}
