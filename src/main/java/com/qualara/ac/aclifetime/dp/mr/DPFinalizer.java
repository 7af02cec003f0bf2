/*
 * Merges the reducers' records into one DPSharedData held in result. initFinalizer starts an empty
 * result for the algorithm type. mergeReducerResults then reads each record in one of two ways: as
 * a DPSharedData, or, for recurrent data, as a DPRecurrentSumReduceResult that fromRecurrent turns
 * into a DPSharedData. It merges each one into result and finishes it. getFinalizerResult returns
 * result, so it must come after mergeReducerResults.
 */
package com.qualara.ac.aclifetime.dp.mr;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmapreduce.Finalizer;
import com.qualara.ac.aclifetime.dp.DPFinalStatistics;
import com.qualara.ac.aclifetime.dp.DPSharedData;
import com.qualara.ac.aclifetime.dp.enums.AlgorithmType;
import com.qualara.ac.aclifetime.dp.mr.recurrent.DPRecurrentSumReduceResult;
import com.qualara.ac.aclifetime.shared.LifeTimeBaseSummary;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.datarecord.Record;

import java.io.DataInput;

/**
 * Merges the reducers' results of the data preparation into the final DPSharedData. The results
 * of recurrent-events data (one summary over all subjects) become its total statistics and the
 * findings of the subject checks.
 */
public class DPFinalizer implements Finalizer {

    private final boolean recurrent;

    private final AlgorithmType algorithmType;

    /**
     * Null until initFinalizer or mergeReducerResults runs; getFinalizerResult returns null before
     * either.
     */
    private DPSharedData result = null;

    public DPFinalizer(boolean recurrent, AlgorithmType algorithmType) {
        this.recurrent = recurrent;
        this.algorithmType = algorithmType;
    }

    @Override
    public void initFinalizer(Parameters parameters, VarList varList, DataInput sharedData) {
        result = new DPSharedData(algorithmType);
    }

    @Override
    public void mergeReducerResults(RecordIterator reducerResults) {
        // Creates the result when initFinalizer was not called first, so merging never works on
        // null.
        if (result == null) {
            result = new DPSharedData(algorithmType);
        }
        // A null or empty iterator merges nothing, but the result is still typed and finished
        // below.
        while (reducerResults != null && reducerResults.hasNext()) {
            Record record = reducerResults.next();
            // The flag fixed at construction picks how every record is read, so all reducer
            // records must be of that one kind.
            if (recurrent) {
                result.merge(fromRecurrent(ACSerializationUtils.readObject(DPRecurrentSumReduceResult.class, record)));
            } else {
                DPSharedData reduced = ACSerializationUtils.readObject(DPSharedData.class, record);
                // A record that reads as null stops the job instead of being skipped, so counts
                // are never silently lost.
                if (reduced == null) {
                    throw new ACException(ACMessages.SERIALIZATION_ERROR);
                }
                result.merge(reduced);
            }
        }
        // Sets the type after all merges, so the final result carries this finalizer's type.
        // finish runs once, after the last record.
        result.setAlgorithmType(algorithmType);
        result.finish();
    }

    /**
     * Builds the total-key statistics from the summary's counts, collector and predictors, and
     * copies over the subject-check findings.
     */
    private DPSharedData fromRecurrent(DPRecurrentSumReduceResult summary) {
        if (summary == null) {
            throw new ACException(ACMessages.SERIALIZATION_ERROR);
        }
        DPSharedData data = new DPSharedData(algorithmType);
        DPFinalStatistics total = data.getStatistics(DPSharedData.TOTAL_KEY, null);
        total.merge(summary);
        total.setTimePointsCollector(summary.getTimePointsCollector());
        total.setPredictors(summary.getPredictors());
        // The counts of the summary are the counts of all records.
        data.merge((LifeTimeBaseSummary) summary);
        data.setFactorCounts(summary.getPredictors());
        data.setRecurrentDataStatus(summary.getRecurrentDataStatus());
        data.setIncorStaSubjectID(summary.getIncorStaSubjectID());
        data.setTotalSubCount(summary.getTotalSubCount());
        // The dropped count is the size of the dropped subject list: 3 listed subjects give 3, and
        // a null list gives 0.
        data.setDroppedSubCount(summary.getDroppedSubList() == null ? 0 : summary.getDroppedSubList().size());
        return data;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends ACSerializable> T getFinalizerResult() {
        return (T) result;
    }
}
