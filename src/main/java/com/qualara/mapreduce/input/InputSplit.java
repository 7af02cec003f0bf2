package com.qualara.mapreduce.input;

/**
 * A part of a job's input that one map task reads.
 */
public interface InputSplit {

    String getRecordReaderClass();

    long getSplitSize();

    String[] getLocations();
}
