/*
 * Gives a task run inside a Spark function its id and job properties. Each counter increment
 * becomes a one-entry map added to the job's accumulator.
 */
package com.qualara.ae.spark.utils;

import com.qualara.mapreduce.job.JobProperties;
import com.qualara.mapreduce.task.TaskContext;

import java.util.Collections;
import java.util.Map;

import org.apache.spark.Accumulator;

/**
 * The context of a task run in a Spark function: its counters go to the job's accumulator.
 */
public class SparkTaskContext implements TaskContext {

    private final Accumulator<Map<String, Integer>> accumulator;
    private final int taskId;
    private final JobProperties properties;

    public SparkTaskContext(Accumulator<Map<String, Integer>> accumulator, int taskId, JobProperties properties) {
        this.accumulator = accumulator;
        this.taskId = taskId;
        this.properties = properties;
    }

    @Override
    public int getTaskId() {
        return taskId;
    }

    @Override
    public JobProperties getProperties() {
        return properties;
    }

    @Override
    public void incrementCounter(String group, String name, int value) {
        // The counter key joins group and name with "/": group "io", name "records" and value 3
        // add {"io/records": 3}. With no accumulator the increment is dropped.
        if (accumulator != null)
            accumulator.add(Collections.singletonMap(group + "/" + name, value));
    }
}
