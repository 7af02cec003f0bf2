package com.qualara.mapreduce.task;

/**
 * A map or reduce task of a job: created by class name where the task runs, given its context
 * once, then fed its records, then released.
 */
public interface Task {

    void init(TaskContext context);

    void release();
}
