/*
 * Describes a map-reduce job that runs an execution plan, holding its name, user, plan, input
 * locations, output path and map and reduce task classes as given to the constructor. The rest is
 * fixed: map output is RecordKeyWritable keys with BinRecord values, reducer output is Binary keys
 * with BinRecord values, and no resources are needed. The output format, comparators and
 * partitioner are all null.
 */
package com.qualara.mapreduce.job;

import com.qualara.ae.mapreduce.common.input.rec.RecordKeyWritable;
import com.qualara.ae.security.User;
import com.qualara.ae.sharedobjectmodel.locations.LocInfo;
import com.qualara.analyticframework.directorapi.plans.ExecutionPlan;
import com.qualara.mapreduce.Binary;
import com.qualara.mapreduce.MapReduceSystemInfo;
import com.qualara.mapreduce.binaries.BinRecord;
import com.qualara.mapreduce.output.OutputFormat;
import com.qualara.mapreduce.task.Task;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * A map-reduce job that runs (a stage of) an execution plan: the plan's records (BinRecord values
 * keyed by their input position) read from the input locations by the map task class, and the
 * map output, when there is a reduce task class, read by that many reducers. Its output may be
 * kept (cached) for the jobs after it.
 */
public class PlanJob implements MapReduceJob {

    private final String name;
    private final User user;
    private final ExecutionPlan plan;
    private final List<LocInfo> inputs;
    private final String outputPath;
    /**
     * Starts empty; getProperties hands out this one instance, so settings made on it stay with
     * the job.
     */
    private final JobProperties properties = new JobProperties();
    private final Class<? extends Task> mapper;
    private final Class<? extends Task> reducer;
    private final int reducers;

    public PlanJob(String name, User user, ExecutionPlan plan, Collection<? extends LocInfo> inputs, String outputPath,
            Class<? extends Task> mapper, Class<? extends Task> reducer, int reducers) {
        this.name = name;
        this.user = user;
        this.plan = plan;
        // The inputs are copied, so later changes to the caller's collection do not reach the job;
        // a null collection throws here.
        this.inputs = new ArrayList<LocInfo>(inputs);
        this.outputPath = outputPath;
        this.mapper = mapper;
        this.reducer = reducer;
        // With no reduce task class the job is map-only with 0 reducers; otherwise at least 1,
        // e.g. reducers 0 or -3 gives 1, while 4 stays 4.
        this.reducers = reducer == null ? 0 : Math.max(1, reducers);
    }

    public User getUser() {
        return user;
    }

    public String getName() {
        return name;
    }

    public String getOutputPath() {
        return outputPath;
    }

    /**
     * systemInfo is ignored; the count fixed in the constructor is returned.
     */
    public int getNumberOfReducers(MapReduceSystemInfo systemInfo) {
        return reducers;
    }

    public JobProperties getProperties() {
        return properties;
    }

    public JobResources getResources() {
        // A new resource set on each call, with no path folders, class path files or shared files.
        return new JobResources() {
            public Collection<String> getPathFolders() {
                return Collections.emptyList();
            }

            public Collection<String> getClassPathFiles() {
                return Collections.emptyList();
            }

            public Collection<String> getSharedFiles() {
                return Collections.emptyList();
            }
        };
    }

    /**
     * Progress reports are ignored.
     */
    public void onProgress(float completed, float total) {
    }

    public Collection<? extends LocInfo> getInputLocations() {
        // Returns the job's own list, not a copy.
        return inputs;
    }

    public Class<? extends OutputFormat<? extends Binary, ? extends Binary>> getOutputFormat() {
        // The job names no output format class.
        return null;
    }

    public Class<? extends Task> getMapperClass() {
        return mapper;
    }

    public Class<? extends Task> getReducerClass() {
        return reducer;
    }

    public Class<? extends Binary> getMapOutputKeyClass() {
        return RecordKeyWritable.class;
    }

    public Class<? extends Binary> getMapOutputValueClass() {
        return BinRecord.class;
    }

    public Class<? extends Binary> getReducerOutputKeyClass() {
        return Binary.class;
    }

    public Class<? extends Binary> getReducerOutputValueClass() {
        return BinRecord.class;
    }

    /**
     * No sort comparator, grouping comparator or partitioner is named; each of these three getters
     * returns null.
     */
    public Class<? extends Comparator<? extends Binary>> getSortComparator() {
        return null;
    }

    public Class<? extends Comparator<? extends Binary>> getKeyGroupingComparator() {
        return null;
    }

    public Class<? extends Partitioner<? extends Binary, ? extends Binary>> getPartitioner() {
        return null;
    }

    public ExecutionPlan getAFExecutionPlan() {
        return plan;
    }

    /**
     * The output is kept for the jobs (and results) after this one.
     */
    public boolean canCacheResults() {
        return true;
    }
}
