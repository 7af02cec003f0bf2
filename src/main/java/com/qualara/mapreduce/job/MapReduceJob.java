/*
 * Describes a job to a JobRunner: owner, name, output path, settings, resources, input locations
 * and an execution plan, together with the classes used for the map and reduce tasks, their key
 * and value types, sorting, grouping, partitioning and output format. The job also receives
 * progress reports and says whether its results may be cached.
 */
package com.qualara.mapreduce.job;

import com.qualara.ae.security.User;
import com.qualara.ae.sharedobjectmodel.locations.LocInfo;
import com.qualara.analyticframework.directorapi.plans.ExecutionPlan;
import com.qualara.mapreduce.Binary;
import com.qualara.mapreduce.MapReduceSystemInfo;
import com.qualara.mapreduce.output.OutputFormat;
import com.qualara.mapreduce.task.Task;

import java.util.Collection;
import java.util.Comparator;

public interface MapReduceJob
{
    User getUser();

    String getName();

    String getOutputPath();

    /**
     * The reducer count can depend on the system info the runner reports, so it is computed per
     * call rather than stored.
     */
    int getNumberOfReducers(MapReduceSystemInfo systemInfo);

    JobProperties getProperties();

    JobResources getResources();

    /**
     * Takes progress as a completed amount and a total rather than as a single fraction.
     */
    void onProgress(float completed, float total);

    Collection<? extends LocInfo> getInputLocations();

    Class<? extends OutputFormat<? extends Binary, ? extends Binary>> getOutputFormat();

    Class<? extends Task> getMapperClass();

    Class<? extends Task> getReducerClass();

    Class<? extends Binary> getMapOutputKeyClass();

    Class<? extends Binary> getMapOutputValueClass();

    Class<? extends Binary> getReducerOutputKeyClass();

    Class<? extends Binary> getReducerOutputValueClass();

    Class<? extends Comparator<? extends Binary>> getSortComparator();

    /**
     * Grouping is a comparator class separate from sorting, so keys can be sorted by one rule and
     * grouped for reducers by another.
     */
    Class<? extends Comparator<? extends Binary>> getKeyGroupingComparator();

    Class<? extends Partitioner<? extends Binary, ? extends Binary>> getPartitioner();

    ExecutionPlan getAFExecutionPlan();

    boolean canCacheResults();
}
