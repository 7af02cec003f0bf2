package com.qualara.ac.sdp.stat;

/**
 * Bivariate statistics of a map sub-field that did not see every record: adjustStat completes them
 * with the statistics of the target over all records.
 */
public interface StatAdjustable {

    void adjustStat(Statistics stat);
}
