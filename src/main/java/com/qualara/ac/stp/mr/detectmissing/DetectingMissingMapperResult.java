/*
 * Collects, on the mapper side, each location's time coverage and mean or mode state for the
 * missing-value check. Each record is split into its location point and time index and handed to
 * one Locations accumulator, which is turned into a list of sort records when the result is
 * requested.
 */
package com.qualara.ac.stp.mr.detectmissing;

import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acstem.base.STPoint;
import com.qualara.ac.ppm.mr.MultiSortRecord;
import com.qualara.ac.stp.mr.results.StpMapResult;
import com.qualara.analyticframework.api.parameters.Parameters;

import java.io.DataInput;
import java.util.List;

/**
 *  Description
 *     The class implements the mapper result part for missing detecting algorithm
 *
 *  Major classes contained
 *  DetectingMissingMapperResult
 */
public class DetectingMissingMapperResult extends StpMapResult {

    private Locations locations;

    /**
     * @return Mr version of copyright
     */
    @Override
    public String copyright() {
        return "Copyright Northwind Analytics 2011";
    }

    @Override
    public void init(Parameters parameters, VarList varList, DataInput sharedData) {
        super.init(parameters, varList, sharedData);

        // The accumulator is created only here, so an updateResult call before init would fail on
        // a null field.
        locations = new Locations(indexesOfTargetAndPredictors);
    }

    @Override
    public void updateResult(double[] record) {
        STPoint pt = getLocationValue(record);
        double timeIndex = getTimeIndexValue(record);

        // Delegates to the three-argument overload so both entry points feed the same parse path.
        updateResult(record, pt, timeIndex);
    }

    @Override
    public void updateResult(double[] record, STPoint pt, double time) {
        this.locations.parseRecord(this.varList, pt, time, record);
    }

    @Override
    public List<MultiSortRecord> getResult() {
        return locations.generateMultiSortRecordList();
    }
}
