package com.qualara.ac.sdp.stat;

/**
 * Statistics of one field: values are added one at a time with their frequency weight, and
 * partial results of several mappers are merged.
 */
public interface UniStat extends Statistics {

    /**
     * Adds one value with its frequency weight. A missing value or a weight that is not positive
     * is ignored by the implementations.
     */
    void update(double val, double frqWgt);

    /**
     * Adds the statistics of another part of the data; other has the same type as this.
     */
    void merge(UniStat other);
}
