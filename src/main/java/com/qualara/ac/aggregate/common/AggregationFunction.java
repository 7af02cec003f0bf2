package com.qualara.ac.aggregate.common;

/**
 * An enumeration of aggregation functions used in the aggregation stage
 * for all fields.
 *
 */
public enum AggregationFunction {
    /**
     * ContStatsDouble gives no value for MODE and PERCENTILE and returns a null RealVal for them.
     */
    COUNTNONNULL,
    MAX,
    MIN,
    SECONDLARGEST,
    THIRDLARGEST,
    SUM,
    MEAN,
    SUMOFSQUARES,
    STDDEV,
    VARIANCE,
    MODE,
    POOL,
    MERGE,
    PERCENTILE;
}
