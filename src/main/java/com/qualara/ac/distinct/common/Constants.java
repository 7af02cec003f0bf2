/*
 * Parameter names and enumerated parameter values shared by the director descriptor, which
 * declares them, and DistinctData, which reads them back from the runtime parameters.
 */
package com.qualara.ac.distinct.common;

public interface Constants  {

    // Distinct
    public static final String DM_RECORD_CHANNEL = "DMRecordChannel";
    public static final String GROUP_BY = "groupBy";
    public static final String SORT_BY_FIELDS = "sortBy";
    public static final String DIRECTION = "direction";
    public static final String NAME = "name";
    public static final String MODE = "mode";
    public static final String SORTED = "sorted";
    public static final String PARTITIONS_NUMBER = "partitionsNumber";
    public static final String INCLUDE_FIRST = "includeFirst";
    public static final String DISCARD_FIRST = "discardFirst";
    /**
     * Matched ignoring case when a direction is parsed; any other string, descending included,
     * yields DESC.
     */
    public static final String ASC = "ascending";
    public static final String DES = "descending";

}
