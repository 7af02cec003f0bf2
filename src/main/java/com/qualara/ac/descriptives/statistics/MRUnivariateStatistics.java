package com.qualara.ac.descriptives.statistics;

import java.util.List;

/**
 * A univariate statistic computed map-reduce style: each mapper updates its own instance with the
 * values it reads, the reducer merges the mapper instances, and getDerivedStatistics gives the
 * statistics ready to use once everything is merged.
 */
public interface MRUnivariateStatistics {

    /**
     * Adds a value with its (frequency) weight. Missing values are the statistic's own business.
     */
    void update(double value, double weight);

    /**
     * Merges another instance of the same statistic into this one.
     */
    void merge(MRUnivariateStatistics result);

    /**
     * Merges several instances of the same statistic into this one.
     */
    void merge(List<? extends MRUnivariateStatistics> mapResults);

    /**
     * The statistics ready to use after the reduce. A statistic that has no separate derived form
     * gives null.
     */
    default Object getDerivedStatistics() {
        return null;
    }
}
