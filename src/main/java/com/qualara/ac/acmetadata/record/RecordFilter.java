package com.qualara.ac.acmetadata.record;

/**
 * Decides whether an encoded record takes part in an analysis. FilterRecordIterator asks its
 * filter about every record read and returns only the accepted ones.
 */
public interface RecordFilter {

    /**
     * @param record
     *            the encoded record, laid out by variable position
     * @return true if the record is used
     */
    boolean accept(double[] record);
}
