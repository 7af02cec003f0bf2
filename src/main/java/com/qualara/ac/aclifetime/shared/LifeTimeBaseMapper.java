/*
 * Filters survival-time records one at a time and tallies why each one is dropped or kept, as a
 * base for typed mappers. preprocessRecord first lets the parent filter validate the record, then
 * asks the abstract hooks whether its time span or status is excluded. A dropped record bumps the
 * exclusion counter and each reason counter that applies; a kept one bumps only the conflict
 * counter. Each tally goes to this object's inherited counters and, when stratumGroupSum is set,
 * also to that per-stratum summary. updateStatistic splits records by censoring kind, and results
 * are handed out through mapResMap.
 */
package com.qualara.ac.aclifetime.shared;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.aclifetime.dp.enums.StatusType;
import com.qualara.ac.aclifetime.dp.record.SurvivalTimeRecordFilter;
import com.qualara.ac.aclifetime.dp.settings.DPSettings;
import com.qualara.ac.acmapreduce.Mapper;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.Record;
import com.qualara.math.MissingValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public abstract class LifeTimeBaseMapper<T> extends SurvivalTimeRecordFilter
        implements
            Mapper {

    private static final long serialVersionUID = -7169377623772895333L;
    protected Parameters parameters;
    /**
     * Keyed by the subclass's own key type T, so each concrete mapper chooses what its
     * intermediate entries are grouped by.
     */
    protected Map<T, ACSerializable> intermediateMap = new HashMap<T, ACSerializable>();
    /**
     * A TreeMap, so results come back in sorted key order and not in insertion order.
     */
    protected Map<String, ACSerializable> mapResMap = new TreeMap<String, ACSerializable>();
    /**
     * Stays null unless the settings define group indexes; a null map is how callers can tell that
     * no grouping applies.
     */
    protected Map<ArrayList<DataVal>, Integer> group2Index = null;
    protected Map<ArrayList<DataVal>, Integer> stratum2Index = null;
    /**
     * When null, every update method below only touches this mapper's own counters; when set, each
     * update is mirrored into it as well.
     */
    protected LifeTimeBaseSummary stratumGroupSum = null;
    /**
     * Exclude Status
     */
    public abstract boolean isExcludedStatus(StatusType status);

    /**
     * Exclude Time
     */
    public abstract boolean isExcludedTime(double dStartTime, double dEndTime);

    /**
     * Is the status counted as censored
     * 
     */
    public abstract boolean isCensoredStatus(StatusType status);

    /**
     * Init mapper from DPSettings setting
     * 
     * @param dPSettings
     */
    protected void initFromSettings(DPSettings dPSettings) {
        // The parent must run first, because groupIndexes and strataIndexes are only known after
        // it has read the settings.
        super.initFromSettings(dPSettings, this.varList);
        if (groupIndexes != null) {
            group2Index = new HashMap<ArrayList<DataVal>, Integer>();
        }
        if (strataIndexes != null) {
            stratum2Index = new HashMap<ArrayList<DataVal>, Integer>();
        }
    }

    @Override
    protected void initEncoder() {
        super.initEncoder();
    }

    /**
     * Every update*Count method follows the same rule: the unweighted count always rises by one,
     * but the weight is added only when fValue is present and above zero. For example, a record
     * with weight 0 or a missing weight raises excludedUW by 1 and leaves excludedW unchanged.
     */
    protected void updateExcludeCount() {
        if (MissingValue.isMissing(fValue) || fValue <= 0) {
            if (stratumGroupSum != null)
                stratumGroupSum.excludedUW++;
            excludedUW++;
        } else {
            if (stratumGroupSum != null) {
                stratumGroupSum.excludedUW++;
                // excludedW here is a long, so the compound assignment drops any fraction: a
                // weight of 2.7 adds 2.
                stratumGroupSum.excludedW += fValue;
            }
            excludedUW++;
            excludedW += fValue;
        }
    }

    protected void updateNonPositiveCount() {
        if (MissingValue.isMissing(fValue) || fValue <= 0) {
            if (stratumGroupSum != null)
                stratumGroupSum.nonpositiveUW++;
            nonpositiveUW++;
        } else {
            if (stratumGroupSum != null) {
                stratumGroupSum.nonpositiveUW++;
                stratumGroupSum.nonpositiveW += fValue;
            }
            nonpositiveUW++;
            nonpositiveW += fValue;
        }
    }

    protected void updateMissingCount() {
        if (MissingValue.isMissing(fValue) || fValue <= 0) {
            if (stratumGroupSum != null)
                stratumGroupSum.missingUW++;
            missingUW++;
        } else {
            if (stratumGroupSum != null) {
                stratumGroupSum.missingUW++;
                stratumGroupSum.missingW += fValue;
            }
            missingUW++;
            missingW += fValue;
        }
    }

    protected void updateUnMappedCount() {
        if (MissingValue.isMissing(fValue) || fValue <= 0) {
            if (stratumGroupSum != null)
                stratumGroupSum.unMappedUW++;
            unMappedUW++;
        } else {
            if (stratumGroupSum != null) {
                stratumGroupSum.unMappedUW++;
                stratumGroupSum.unMappedW += fValue;
            }
            unMappedUW++;
            unMappedW += fValue;
        }
    }

    /**
     * Unlike the other counters, there is no missing or non-positive check here; the weight is
     * always cast to long and added, so 3.9 adds 3.
     */
    protected void updateConflictCount() {
        if (null != stratumGroupSum) {
            stratumGroupSum.addConflicted(1L);
            stratumGroupSum.addConflictedW((long) fValue);
        }
        addConflicted(1L);
        addConflictedW((long) fValue);
    }

    /**
     * The overall censored or uncensored split comes from the subclass hook, while the switch
     * separately counts the three specific censoring kinds; any other status goes to default and
     * only affects the overall split. Only this mapper's counters change here, never
     * stratumGroupSum.
     */
    public void updateStatistic(StatusType status) {
        boolean weightFlag = !MissingValue.isMissing(fValue) && !(fValue <= 0);
        if (isCensoredStatus(status)) {
            unwCensored++;
            if (weightFlag)
                censored += fValue;
        } else {
            unwUncensored++;
            if (weightFlag)
                uncensored += fValue;
        }

        switch (status) {
            case LeftCensored :
                unwLeftcensored++;
                if (weightFlag)
                    leftcensored += fValue;
                break;

            case RightCensored :
                unwRightcensored++;
                if (weightFlag)
                    rightcensored += fValue;
                break;

            case IntervalCensored :
                unwIntervalcensored++;
                if (weightFlag)
                    intervalcensored += fValue;
                break;
            default :
                break;
        }

    }

    @Override
    public boolean preprocessRecord(Record record) {
        boolean isvalid = super.preprocessRecord(record);
        // Evaluation short-circuits: the time hook runs only for valid records, and the status
        // hook only when the time span was not excluded.
        if (!isvalid || isExcludedTime(beginTime, endTime)
                || isExcludedStatus(status)) {
            // The exclusion count is taken once per dropped record, and the reason checks after it
            // are independent, so one record can add to several reason counters.
            updateExcludeCount();
            if (isMissingTP()) {
                updateMissingCount();
            }
            if (isNonPositiveTP()) {
                updateNonPositiveCount();
            }
            if (isConflictedTP()) {
                updateConflictCount();
            }
            if (isUnMappedTP()) {
                updateUnMappedCount();
            }
            return false;
        } else {
            // Conflicted records that pass the filter are still counted, so the conflict counter
            // covers both dropped and kept records.
            if (isConflictedTP()) {
                updateConflictCount();
            }
        }
        return true;
    }

    @Override
    public Map<String, ACSerializable> getMapperResults() {
        // Returns the mapper's own map rather than a copy, so changes the caller makes show up
        // here.
        return this.mapResMap;
    }
}
