package com.qualara.mapreduce;

/**
 * What a map-reduce runner reports about the system it runs jobs on: its name and version and
 * how many map, reduce and other tasks it runs at once.
 */
public interface MapReduceSystemInfo {

    String getName();

    String getVersion();

    int getMapCapacity();

    int getReduceCapacity();

    int getTasksCapacity();
}
