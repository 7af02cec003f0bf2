package com.qualara.mapreduce.job;

/**
 * Builds the runner of a map-reduce system, registered under the system's name.
 */
public interface JobRunnerBuilder {

    JobRunner build();

    String getName();
}
