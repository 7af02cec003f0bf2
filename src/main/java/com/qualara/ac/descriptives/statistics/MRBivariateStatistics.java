package com.qualara.ac.descriptives.statistics;

import java.util.List;

/**
 * A statistic of a pair of fields computed map-reduce style: mappers update their instance with
 * each record's pair of values, the reducer merges the instances and getDerivedStatistics gives
 * the statistics ready to use.
 */
public interface MRBivariateStatistics {

    /**
     * Adds one record's pair of values with its frequency weight.
     */
    void update(double value1, double value2, double weight);

    /**
     * Merges another instance of the same statistic into this one.
     */
    void merge(MRBivariateStatistics other);

    /**
     * Merges several instances of the same statistic into this one.
     */
    void merge(List<? extends MRBivariateStatistics> otherList);

    /**
     * The statistics ready to use after the reduce.
     */
    Object getDerivedStatistics();
}
