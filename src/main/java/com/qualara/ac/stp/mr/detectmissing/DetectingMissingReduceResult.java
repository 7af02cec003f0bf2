/*
 * Gathers the per-location records sent by mappers into one Locations object on the reduce side.
 * When the result is requested, it runs missing-value handling with the configured AR lag and then
 * returns that object. init must run first, because it creates the accumulator and reads arLag.
 * mergeResult is then called once for each incoming record.
 */
package com.qualara.ac.stp.mr.detectmissing;

import com.qualara.ac.acbase.ACSerializable;
import com.qualara.ac.acbase.ParamParser;
import com.qualara.ac.ppm.mr.MultiSortRecord;
import com.qualara.ac.stp.mr.results.StpReduceResult;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.datarecord.Record;

import java.io.DataInput;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 *  Description
 *   The class implements the reducer result for missing detecting algorithm
 *
 *  Major classes contained
 *   DetectingMissingReduceResult
 */
public class DetectingMissingReduceResult extends StpReduceResult {

    /**
     *   @return Mr version of copyright
     */
    @Override
    public String copyright() {
        return "Copyright Northwind Analytics 2011";
    }

    private static final Logger log = Logger.getLogger(DetectingMissingReduceResult.class);
    private Locations reducerResult;
    private int arLag;

    @Override
    public void init(Parameters parameters, DataInput sharedData) {
        super.init(parameters, sharedData);
        reducerResult = new Locations();

        // Retrieve the ar lag
        ParamParser parser = ParamParser.getParser(parameters);
        // arLag is read once here and kept for getReduceResult, which needs it after all merges.
        arLag = parser.getInt("arLag");
    }

    @Override
    public void mergeResult(Record record) {
        MultiSortRecord multiRecord = MultiSortRecord.readMultiSortRecord(record.getNumFields() - 1, 0, 0, record, Location.class);
        reducerResult.readMultiSortRecord(multiRecord);
    }

    @Override
    public ACSerializable getReduceResult() {
        if (log.isEnabledFor(Level.DEBUG)) {
            log.debug("getReduceResults");
        }

        // Missing-value handling changes the shared reducerResult in place and runs on every call,
        // so it should come only after every record has been merged.
        reducerResult.handleMissingValues(arLag);
        return reducerResult;
    }
}
