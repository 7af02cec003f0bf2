package com.qualara.ac.acmapreduce;

/**
 * A result accumulated one record at a time, each record given as its vector of values.
 */
public interface RecordUpdatable {

    void updateForRecord(double[] record);
}
