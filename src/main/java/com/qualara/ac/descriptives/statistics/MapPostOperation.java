package com.qualara.ac.descriptives.statistics;

/**
 * A statistic that has work to do once a mapper has seen all its records (for example
 * compressing a bin list before it is sent to the reducers).
 */
public interface MapPostOperation {

    void doMapPostOp();
}
