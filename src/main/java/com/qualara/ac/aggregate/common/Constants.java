/*
 * Holds shared constants for the aggregation stage: string keys naming configuration parameters
 * such as the frequency field, list and category limits, centile, pool size and order-statistics
 * bin count; keys for input, output, function and output name; two reserved double-underscore
 * field names; and three distinct integer codes for intermediate record kinds.
 */
package com.qualara.ac.aggregate.common;

public interface Constants {

    public static final String FREQUENCY_FIELD = "frequencyField";
    public static final String MAX_CATEGORIES = "maxCategories";
    public static final String MAX_LIST_SIZE = "maxListSize";
    public static final String CENTILE = "centile";

    public static final String OUTPUT = "output";

    public static final String OUT_NAME = "outName";

    public static final String INPUT = "input";
    public static final String FUNCTION = "function";

    public static final String POOL_SIZE = "poolSize";

    public static final String ORDER_STATISTICS_MAX_NUMBER_OF_BINS = "orderStatisticsNrBins";

    public static final String RECORD_TYPE_FIELD = "__TYPE__";

    public static final String ORDER_STATISTICS_MINIMUM_FIELD = "__ORDER_STATISTICS_MINIMUM__";


    public static final int INTERMEDIATE_STATISTICS_RECORD = 1;
    public static final int INTERMEDIATE_FREQUENCY_RECORD = 2;
    public static final int INTERMEDIATE_ORDER_STATISTICS_RECORD = 3;

    
}
