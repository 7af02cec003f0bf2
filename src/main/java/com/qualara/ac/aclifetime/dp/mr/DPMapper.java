/*
 * Checks and counts records for the data preparation. initMapper must run first, since it creates
 * result and its total statistics. processRecords passes each record to preprocessRecord, which
 * sets the fields it reads (status, times, frequency, strata and group values). For each kept
 * record it updates the statistics under IIPair(stratum, group), and also under the total key.
 * After the last record it copies the base mapper's drop counters into result and stores result
 * under RESULT_KEY.
 */
package com.qualara.ac.aclifetime.dp.mr;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.tuple.IIPair;
import com.qualara.ac.aclifetime.dp.DPFinalStatistics;
import com.qualara.ac.aclifetime.dp.DPSharedData;
import com.qualara.ac.aclifetime.dp.enums.ComponentType;
import com.qualara.ac.aclifetime.dp.enums.StatusType;
import com.qualara.ac.aclifetime.dp.mr.km.KMTimePointsCollector;
import com.qualara.ac.aclifetime.dp.settings.DPSettings;
import com.qualara.ac.aclifetime.shared.LifeTimeBaseMapper;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.Record;

import java.io.DataInput;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

/**
 * The mapper of the lifetime data preparation: it checks each record (times, status, frequency,
 * strata and groups), counts the records it drops by reason, and for the records it keeps counts
 * them by status and feeds their times to the component's collector, per stratum and group and
 * for all records. Its one result, under "DP", is a DPSharedData.
 */
public class DPMapper extends LifeTimeBaseMapper<IIPair> {

    private static final long serialVersionUID = 1L;

    public static final String RESULT_KEY = "DP";

    /**
     * The collector passed to every getStatistics call this mapper makes.
     */
    private final TimePointsCollector collector;

    /**
     * Created by initMapper; processRecords before initMapper fails on null.
     */
    private DPSharedData result;

    public DPMapper(DPSettings settings, TimePointsCollector collector) {
        this.settings = settings;
        this.collector = collector;
    }

    @Override
    public void initMapper(Parameters parameters, VarList varList, DataInput sharedData) {
        this.parameters = parameters;
        this.varList = varList;
        initFromSettings(settings);
        initEncoder();
        result = new DPSharedData(settings.getAlgorithmType());
        // All records have their statistics, even when none is kept.
        result.getStatistics(DPSharedData.TOTAL_KEY, collector);
    }

    @Override
    public void processRecords(RecordIterator recordIterator) {
        while (recordIterator.hasNext()) {
            Record record = recordIterator.next();
            if (!preprocessRecord(record)) {
                continue;
            }
            // Copies of the current values are passed, so result never holds the mapper's own
            // lists; null when no strata or group fields are set.
            int stratum = result.indexOfStratum(strataIndexes == null ? null : new ArrayList<DataVal>(strataList));
            int group = result.indexOfGroup(groupIndexes == null ? null : new ArrayList<DataVal>(groupList));
            IIPair key = new IIPair(stratum, group);
            update(result.getStatistics(key, collector));
            // When the record's own key is the total key, updating it again would count the record
            // twice.
            if (!key.equals(DPSharedData.TOTAL_KEY)) {
                update(result.getStatistics(DPSharedData.TOTAL_KEY, collector));
            }
            // The result's totals count kept records: 1 unweighted, and the frequency cut to a
            // long as weight.
            result.addTotalUnWeight(1);
            result.addTotalWeight((long) fValue);
        }
        // The drop counters are copied once, after every record has been checked.
        result.setExcludedUW(excludedUW);
        result.setExcludedW(excludedW);
        result.setMissingUW(missingUW);
        result.setMissingW(missingW);
        result.setNonPositiveUW(nonpositiveUW);
        result.setNonPositiveW(nonpositiveW);
        result.setUnMappedUW(unMappedUW);
        result.setUnMappedW(unMappedW);
        result.setConflicted(conflicted);
        result.setConflictedW(conflictedW);
        // Factor counts are kept only for parametric regression.
        if (settings.getComponentType() == ComponentType.PRM) {
            result.setFactorCounts(factorCounts);
        }
        mapResMap.put(RESULT_KEY, result);
    }

    /**
     * Counts the current record in statistics and gives its times to their collector.
     */
    private void update(DPFinalStatistics statistics) {
        // The weight drops the fraction of the frequency: 3.9 counts as 3.
        long weight = (long) fValue;
        statistics.addTotalUnWeight(1);
        statistics.addTotalWeight(weight);
        // Any status but Failure counts as censored. None therefore counts as censored but falls
        // in no case of the switch below.
        if (isCensoredStatus(status)) {
            statistics.addUnwCensored(1);
            statistics.addCensored(weight);
        } else {
            statistics.addUnwUncensored(1);
            statistics.addUncensored(weight);
        }
        switch (status) {
            case LeftCensored:
                statistics.addUnwLeftcensored(1);
                statistics.addLeftcensored(weight);
                break;
            case RightCensored:
                statistics.addUnwRightcensored(1);
                statistics.addRightcensored(weight);
                break;
            case IntervalCensored:
                statistics.addUnwIntervalcensored(1);
                statistics.addIntervalcensored(weight);
                break;
            default:
                break;
        }
        // The latest time is the end time when an end field is set and its value is neither NaN
        // nor missing, else the begin time. Begin 2 and end 5 give 5; a NaN end gives 2.
        double last = endIndex != -1 && !Double.isNaN(endTime) && !com.qualara.math.MissingValue.isMissing(endTime)
                ? endTime : beginTime;
        if (last > statistics.getMaxtime()) {
            statistics.setMaxtime(last);
        }
        // Statistics without a collector are only counted.
        if (statistics.getTimePointsCollector() != null) {
            statistics.getTimePointsCollector().updateTimePoint(status, beginTime, endTime, fValue);
            // Entry times are recorded only with a truncation field and a Kaplan-Meier collector.
            if (truncationIndex != -1 && statistics.getTimePointsCollector() instanceof KMTimePointsCollector) {
                ((KMTimePointsCollector) statistics.getTimePointsCollector()).updateEntryTime(truncateTime, fValue);
            }
        }
    }

    /**
     * Only failures are events; every other status is a kind of censoring.
     */
    @Override
    public boolean isCensoredStatus(StatusType status) {
        return status != StatusType.Failure;
    }

    @Override
    public boolean isExcludedTime(double dStartTime, double dEndTime) {
        // Every time pair passes, so records are dropped only by the other checks.
        return false;
    }

    @Override
    public boolean isExcludedStatus(StatusType status) {
        // No status is excluded here.
        return false;
    }

    @Override
    public Map<String, ACSerializable> getMapperResults() {
        // A copy, so changes by the caller leave mapResMap unchanged.
        return new TreeMap<String, ACSerializable>(mapResMap);
    }
}
