package com.qualara.ae.sharedobjectmodel.stats;

/**
 * One task of a map-reduce job: its id, when it ran and whether it succeeded.
 */
public interface MapReduceTaskStats {

    String getTaskId();

    long getStartTime();

    long getEndTime();

    boolean isSuccessful();
}
