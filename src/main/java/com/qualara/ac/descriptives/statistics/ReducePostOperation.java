package com.qualara.ac.descriptives.statistics;

/**
 * A statistic that has work to do once the reducer has merged all mapper results (for example
 * compressing the merged bin list to its final size).
 */
public interface ReducePostOperation {

    void doReducePostOp();
}
