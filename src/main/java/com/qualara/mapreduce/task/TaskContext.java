package com.qualara.mapreduce.task;

import com.qualara.mapreduce.job.JobProperties;

/**
 * Where a task runs: its number within its stage, the job's settings, and the job's counters.
 */
public interface TaskContext {

    int getTaskId();

    JobProperties getProperties();

    /**
     * Adds value to the counter named group/name of the job.
     */
    void incrementCounter(String group, String name, int value);
}
