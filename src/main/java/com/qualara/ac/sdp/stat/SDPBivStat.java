package com.qualara.ac.sdp.stat;

import com.qualara.ac.sdp.stat.corr.CorrStat;

/**
 * Statistics of a pair of fields (input, target): accumulated per record, merged across mappers,
 * and summarised as a correlation with its p-value.
 */
public interface SDPBivStat extends Statistics {

    /**
     * Adds one record: the value of the input field, the value of the target field and the
     * frequency weight. Categorical values are category codes.
     */
    void update(double inVal, double tagVal, double frqWgt);

    /**
     * Adds the statistics of another part of the data; other has the same type as this.
     */
    void merge(SDPBivStat other);

    /**
     * The correlation of the pair and its p-value.
     */
    CorrStat getCorrStat();

    /**
     * The weight of all records seen, including those where one of the values is missing.
     */
    double getTotalCount();

    /**
     * The weight of records where both values are valid.
     */
    double getValidCount();
}
