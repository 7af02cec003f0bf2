package com.qualara.ac.aclifetime.dp.mr.recurrent;

import com.qualara.ac.acbase.collections.ArrayUtils;
import com.qualara.ac.aclifetime.dp.enums.ComponentType;
import com.qualara.ac.aclifetime.dp.enums.IntervalTreatment;
import com.qualara.ac.aclifetime.dp.enums.RecurrentDataStatus;
import com.qualara.ac.aclifetime.dp.enums.RecurrentSepCases;
import com.qualara.ac.aclifetime.dp.enums.StatusType;
import com.qualara.ac.aclifetime.dp.settings.DPSettings;
import com.qualara.math.MissingValue;

import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * Checks the records of one subject for recurrent-event analysis and reports a single status: the
 * first non-valid finding, or VALID.
 */
public class RecurrentDataChecker {

    /**
     * recurrent model
     */
    private ComponentType componentType = ComponentType.NPDF;

    /**
     * handle the conflict of records with ID and Interval info.
     */
    private IntervalTreatment intervalTreatment = IntervalTreatment.DISCARDCONFLICTRECORD;

    private boolean isDefinedIntervalField = false;

    /**
     * indicate whether the End TimePoint input is defined as a separate variable
     * in the input field definitions.
     */
    private boolean isDefinedEndTimePoint = false;

    /**
     * Filled from the previous valid record on each comparison and kept between calls, so one
     * instance should not check two subjects at the same time.
     */
    private double preBeginTime = Double.NaN;
    private double preEndTime = Double.NaN;
    private double preInterval = Double.NaN;

    private DPSettings settings;

    // record the beginning index of <TimePoint> field.
    private int beginIndex = -1;

    // record the ending index of <TimePoint> field if available
    private int endIndex = -1;

    private int intervalIndex = -1;

    // truncation field index.
    private int truncationIndex = -1;

    /**
     * Flag to indicate whether there are separate records within one subject for
     * PRM enabled. It applies if both Begin and End timePoint are specified.
     * The default is false.
     */
    private boolean isRLTSepRecords = false;

    /**
     * index of <Status> field.
     * This index value is -1 if status field is not defined, and
     * we may simply use the default value (1: failure) for this summary level
     */
    private int statusIndex = -1;

    private int[] predictorFieldIndexes;

    /**
     * Uses the fixed column layout begin 0, end 1, interval 2, status 3, truncation 4, with no
     * predictors, so predictor checks always pass.
     */
    public RecurrentDataChecker(ComponentType aComponentType,
                                IntervalTreatment aIntervalTreatment,
                                boolean isDefinedIntervalField,
                                boolean isDefinedEndTimePoint) {
        componentType = aComponentType;
        intervalTreatment = aIntervalTreatment;
        this.isDefinedIntervalField = isDefinedIntervalField;
        this.isDefinedEndTimePoint = isDefinedEndTimePoint;
        this.updateFieldsIndexWithDefault();
        this.isRLTSepRecords = false;
    }

    /**
     * An index of -1 from the settings means that field is not defined.
     */
    public RecurrentDataChecker(DPSettings aSettings) {
        this.componentType = aSettings.getComponentType();
        this.intervalTreatment = aSettings.getIntervalConflictTreatment();
        isDefinedIntervalField = (aSettings.getIntervalFieldIndex() != -1);
        isDefinedEndTimePoint = (aSettings.getEndFieldIndex() != -1);

        this.settings = aSettings;
        // for PRM
        this.predictorFieldIndexes = this.settings.getPredictorFieldIndexes();

        this.updateFieldsIndex();
        // Any separate-records case other than FALSE turns off sorting and the duplicate and
        // overlap tests that compare against the previous record.
        isRLTSepRecords = (aSettings.getTypeofSepRecordsWithinRLTSub() != RecurrentSepCases.FALSE);
    }

    // in batch mode, the default field index will be 1,
    // 2, 3, 4, and 5 respectively for the field view.
    // The truncation is the 5th field.
    private void updateFieldsIndexWithDefault() {
        beginIndex = 0;
        endIndex = 1;
        intervalIndex = 2;
        statusIndex = 3;
        truncationIndex = 4;
        predictorFieldIndexes = null;
    }

    /**
     * A private method to update the field indexes.
     */
    private void updateFieldsIndex() {
        beginIndex = settings.getBeginFieldIndex();
        endIndex = settings.getEndFieldIndex();
        statusIndex = settings.getStatusFieldIndex();
        intervalIndex = (settings.getIntervalFieldIndex());
        this.truncationIndex = settings.getTruncationFieldIndex();
    }


    /**
     * @param rltRecords A list of records for recurrent subject.
     *                   We need to sort for recurrent event rows and then check
     *                   if there are duplicate events and overlap events when separate event records are detected
     * @return the status found for the records of the subject
     */
    public RecurrentDataStatus
    verifyRecurrentDataStatus(List<double[]> rltRecords) {
        if (rltRecords == null || rltRecords.size() == 0) {
            return RecurrentDataStatus.INVALID;
        }

        // Separate records keep the caller's order. Otherwise the caller's list is reordered in
        // place.
        if (!isRLTSepRecords) {
            this.sortRecorrentRecords(rltRecords);
        }

        RecurrentDataStatus currentStatus = null;

        // avoid duplicated checking.
        // We need to notify the side efffect for this combined case... .
        // Always return the higher severity as the finding.
        // For instance, we need to know whether both nonconsecutive and overlap exist
        // in future.
        RecurrentDataStatus recordStatus = null;
        RecurrentDataStatus prmStatus = null;
        double[] preRecord = null;
        for (int i = 0; i < rltRecords.size(); i++) {
            double[] currentRecord = rltRecords.get(i);
            // Each record is compared with the last VALID record, not with the one just before it.
            // For example, after a NONCONSECUTIVE record under PRM, the next record is compared
            // with the record before it.
            recordStatus = this.checkRecurrentRecord(currentRecord, preRecord);
            if (recordStatus != RecurrentDataStatus.VALID) {
                // Under PRM a NONCONSECUTIVE record does not stop the scan. It is reported only if
                // no record fails harder and the predictors pass. Any other finding is returned at
                // once.
                if ((componentType == ComponentType.PRM
                        && recordStatus == RecurrentDataStatus.NONCONSECUTIVE)) {
                    prmStatus = recordStatus;
                } else {
                    return recordStatus;
                }
            } else {
                preRecord = currentRecord;
            }

        }

        // Only NPDF checks the order of the status values.
        if (componentType == ComponentType.NPDF) {
            boolean isCorrectStatus = this.checkRecurrentStatus(rltRecords);
            if (!isCorrectStatus) {
                return RecurrentDataStatus.INVALIDSTATUS;
            }
        }

        if (componentType == ComponentType.PRM) {
            boolean isCorrect = verifyPredictorValues(rltRecords);
            if (!isCorrect) {
                return RecurrentDataStatus.INVALID;
            } else {
                currentStatus = RecurrentDataStatus.VALID;
                if (prmStatus != null && (prmStatus == RecurrentDataStatus.NONCONSECUTIVE)) {
                    currentStatus = prmStatus;
                }
            }
        } else {
            currentStatus = RecurrentDataStatus.VALID;
        }

        return currentStatus;
    }


    /**
     * Sort the records within one subject.
     *
     * @param aRecordsWithinSubject the records to sort in place
     */
    private void sortRecorrentRecords(List<double[]> aRecordsWithinSubject) {
        // With an end time, records are ordered by begin time. The sort is stable, so records with
        // equal begin times keep their input order.
        if (isDefinedEndTimePoint) {
            Comparator<double[]> recurrentRecordComparator = new Comparator<double[]>() {

                /**
                 * {@inheritDoc}
                 */
                @Override
                public int compare(double[] aEventLine1, double[] aEventLine2) {
                    double left = aEventLine1[beginIndex];
                    double right = aEventLine2[beginIndex];
                    if (left < right) {
                        return -1;
                    } else if (left > right) {
                        return 1;
                    } else {
                        return 0;
                    }
                }
            };
            Collections.sort(aRecordsWithinSubject, recurrentRecordComparator);
        } else {
            Comparator<double[]> recurrentRecordComparator = new Comparator<double[]>() {
                @Override
                public int compare(double[] aEventLine1, double[] aEventLine2) {
                    if (aEventLine1[intervalIndex] != aEventLine2[intervalIndex]) {
                        // Intervals are compared by value, so 2.5 sorts before 2.9. Equal
                        // intervals keep their input order.
                        return Double.compare(aEventLine1[intervalIndex], aEventLine2[intervalIndex]);
                    }

                    return 0;
                }
            };

            Collections.sort(aRecordsWithinSubject, recurrentRecordComparator);
        }
    }

    /**
     * check whether the last event corresponding to 1 or it is right censored (status =0)
     *
     * @param aRecurrentRecords the records of one subject
     * @return true if all events are failures or only the last one is right censored
     */
    public boolean checkRecurrentStatus(List<double[]> aRecurrentRecords) {
        int index;
        double[] tupleValues;
        StatusType statusType = StatusType.None;
        boolean isAllUnCensor = true;
        boolean isLastRightCensor = true;

        // Every record must be a failure, except that the last may be right censored. With no
        // status field, every record counts as a failure. Statuses 1,1,0 pass, 1,0,1 fail, and an
        // empty list passes.
        for (index = 0; index < aRecurrentRecords.size(); index++) {
            // get the status index...
            tupleValues = aRecurrentRecords.get(index);
            if (statusIndex != -1) {
                statusType = StatusType.fromInt((int) tupleValues[statusIndex]);
            } else {
                statusType = StatusType.Failure;
            }
            if (statusType != StatusType.Failure) {
                if ((statusType != StatusType.RightCensored)) {
                    isLastRightCensor = false;
                    isAllUnCensor = false;
                    break;
                } else if (index != (aRecurrentRecords.size() - 1)) {
                    isLastRightCensor = false;
                    isAllUnCensor = false;
                    break;
                }
            }
        }
        // Both flags are cleared together, and only on break, so this is false exactly when the
        // loop broke.
        if ((!isAllUnCensor) && (!isLastRightCensor)) {
            return false;
        }

        return true;
    }

    /**
     * If no predictor is defined, simply return true.
     * In this case this should not be applied to simple recurrent events.
     *
     * @param aRecurrentRecords the records of one subject
     * @return true if each predictor has one consistent non-missing value
     */
    private boolean verifyPredictorValues(List<double[]> aRecurrentRecords) {
        if (aRecurrentRecords == null || aRecurrentRecords.isEmpty()) {
            return false;
        }

        // A null or empty predictor list passes without looking at any record.
        if (predictorFieldIndexes == null) {
            return true;
        }

        int[] predictorIndexes = this.predictorFieldIndexes;

        if (predictorIndexes != null
                && predictorIndexes.length > 0) {
            // Each slot starts as NaN and takes the first non-missing value seen for that
            // predictor. A later, different non-missing value fails. Values NaN,3,3 pass and 3,4
            // fail.
            double[] preVals = ArrayUtils.newArray(Double.NaN, predictorIndexes.length);
            Iterator<double[]> iter = aRecurrentRecords.iterator();
            while (iter.hasNext()) {
                double[] currentVals = iter.next();

                for (int i = 0; i < predictorIndexes.length; i++) {
                    int index = predictorIndexes[i];
                    double currentData = currentVals[index];
                    // skip missing values as they are allowed to display missing for predictors.
                    if (MissingValue.isMissing(currentData)) {
                        continue;
                    }
                    double preValue = preVals[i];
                    if (preValue != currentData) {
                        if (MissingValue.isMissing(preValue)) {
                            preVals[i] = currentData;
                        } else {
                            return false;
                        }
                    }
                }
            }

            // check if there is unknown value (NaN) inside preVals
            for (int i = 0; i < preVals.length; i++) {
                if (MissingValue.isMissing(preVals[i])) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * This code need to be simplified later..
     *
     * @param correntRecord the record to check
     * @param preRecord the previous valid record, or null for the first one
     * @return the status of the record
     */
    private RecurrentDataStatus
    checkRecurrentRecord(double[] correntRecord, double[] preRecord) {
        // The begin column is read unconditionally, so beginIndex must be a valid column.
        double beginTime = correntRecord[beginIndex];
        double endTime = Double.NaN;
        double interval = Double.NaN;
        // A default of 0.0 never fails the truncation test below, because begin time has already
        // been required to be above 0.
        double truncation = 0.0;
        double status = 0.0;

        if (isDefinedEndTimePoint) {
            endTime = correntRecord[endIndex];
        }
        // 1. The <Interval> should always be greater than 0, even only begin time is
        // defined.
        // If only begin time is defined, the default interval is to set it as 1.
        if (isDefinedIntervalField) {
            interval = correntRecord[intervalIndex];
        }
        // get the truncation data.
        if (truncationIndex != -1) {
            truncation = correntRecord[truncationIndex];
        }
        // get the status
        if (statusIndex != -1) {
            status = correntRecord[statusIndex];
        } else {
            // With no status field, every record is taken as a failure (1).
            status = 1;
        }

        // use the same logic for both beginTime and End
        // Condition 1: the beginTime and endTime are ok.
        if (isDefinedEndTimePoint) {
            // With an end time, 0 <= begin < end is required. Begin 0 with end 5 passes. Begin 0
            // with end 0, or begin 5 with end 5, fails.
            if (MissingValue.isMissing(beginTime) || beginTime < 0) {
                return RecurrentDataStatus.INVALID;
            }
            if (MissingValue.isMissing(endTime) || endTime < 0) {
                return RecurrentDataStatus.INVALID;
            }

            // If both beginTime and endTime are zero.
            if ((Double.compare(0.0, beginTime) == 0)
                    && (Double.compare(0.0, endTime) == 0)) {
                return RecurrentDataStatus.INVALID;
            }

            // If the endtime is not greater than beginTime
            if (endTime <= beginTime) {
                return RecurrentDataStatus.INVALID;
            }
        } else {
            // Without an end time, the begin time itself must be strictly positive.
            if (MissingValue.isMissing(beginTime) || beginTime <= 0.0) {
                return RecurrentDataStatus.INVALID;
            }
        }

        // check the truncation. It dependents on the values of beginTime and endTime.
        // When Endtime is given, skip it...
        if ((!isDefinedEndTimePoint) && (!MissingValue.isMissing(truncation))) {
            // Truncation must lie in [0, beginTime). With begin 5, any value from 0 up to 4.99
            // passes and 5 fails.
            if (truncation >= beginTime || (truncation < 0.0)) {
                return RecurrentDataStatus.INVALID;
            }
        }

        StatusType statusType = StatusType.fromInt((int) status);
        // check status value. 0: right censored (trunction record), 1: failure,
        if ((statusType != StatusType.Failure)
                && (statusType != StatusType.RightCensored)) {
            return RecurrentDataStatus.INVALIDSTATUS;
        }

        // The first record has no predecessor, so only its own interval is checked. A missing or
        // non-positive interval fails under DISCARDCONFLICTRECORD, becomes 1 under DISCOVER, and
        // passes under any other treatment.
        if (preRecord == null) {
            // the only check if nonnegative... .
            if (isDefinedIntervalField) {
                if (MissingValue.isMissing(interval) || interval <= 0) {
                    if (intervalTreatment == IntervalTreatment.DISCOVER) {
                        interval = 1;
                    } else if (intervalTreatment == IntervalTreatment.DISCARDCONFLICTRECORD) {
                        return RecurrentDataStatus.INVALID;
                    }
                }
            } else {
                if (isDefinedEndTimePoint) {
                    interval = 1;
                }
            }
        } else {
            // Indexes of -1 leave the previous values unchanged. They are read only when the
            // matching field is defined.
            if (beginIndex != -1) {
                this.preBeginTime = preRecord[beginIndex];
            }
            if (endIndex != -1) {
                this.preEndTime = preRecord[endIndex];
            }
            if (intervalIndex != -1) {
                this.preInterval = preRecord[intervalIndex];
            }

            boolean isDuplicateRecord = false;

            if (isDefinedIntervalField) {
                // Equal intervals always count as a duplicate under DISCARDCONFLICTRECORD. Under
                // other treatments they count as a duplicate only without an end time, or when the
                // begin times also match and records are not separate.
                if (interval == preInterval) {
                    if (intervalTreatment == IntervalTreatment.DISCARDCONFLICTRECORD) {
                        isDuplicateRecord = true;
                    } else {
                        if (isDefinedEndTimePoint) {
                            // For PRM case, it may be possible to have multiple records with the same interval (status =0).
                            if (preBeginTime == beginTime && (!isRLTSepRecords)) {
                                isDuplicateRecord = true;
                            }
                        } else {
                            isDuplicateRecord = true;
                        }
                    }
                }
            } else {
                // Without an interval field, only a repeated end time marks a duplicate.
                if (isDefinedEndTimePoint) {
                    //recurrent type is nonconsecutive gap time and may have multiple records with the same end time
                    if (preEndTime == endTime && (!isRLTSepRecords)) {
                        isDuplicateRecord = true;
                    }
                }
            }

            // first condition respect the Interval treatment.
            if (isDuplicateRecord) {
                return RecurrentDataStatus.DUPLICATE;
            }

            if (isDefinedEndTimePoint) {
                // the only remaining possibility is overlapping.
                // better to record where or which records are with overlaping.
                boolean isOverlapRecord = false;
                // beginTime is less than endTime in the same record.
                if (beginTime >= endTime) {
                    isOverlapRecord = true;
                }
                // no beginTime is less than previous endTime.
                if (beginTime < preEndTime && (!isRLTSepRecords)) {
                    isOverlapRecord = true;
                }
                if (isOverlapRecord) {
                    return RecurrentDataStatus.OVERLAP;
                }

                // PRM requires each record to start exactly where the previous one ended. After
                // (0,5), the record (5,9) passes and (6,9) is NONCONSECUTIVE.
                if ((componentType == ComponentType.PRM) && beginTime != preEndTime) {
                    //this check is for PRM model type only.
                    return RecurrentDataStatus.NONCONSECUTIVE;
                }
            }

            //Check if conflicting interval values are discarded or inferred
            if (isDefinedIntervalField) {
                boolean isConflict = false;
                if (MissingValue.isMissing(interval) || interval <= 0) {
                    isConflict = true;
                } else {
                    // Intervals may not decrease. The comparison uses the raw interval of the
                    // previous record, not a value inferred for it.
                    if (interval < preInterval) {
                        isConflict = true;
                    } else {
                        isConflict = false;
                    }
                }

                if (isConflict) {
                    // Only DISCARDCONFLICTRECORD rejects the record. Any other treatment lets it
                    // through as VALID.
                    if (intervalTreatment == IntervalTreatment.DISCOVER) {
                        interval = preInterval + 1;
                    } else if (intervalTreatment == IntervalTreatment.DISCARDCONFLICTRECORD) {
                        return RecurrentDataStatus.NONCONFORMANCE;
                    }
                }
            } else {
                if (isDefinedEndTimePoint) {
                    interval = interval + 1.0;
                }
            }
        }

        return RecurrentDataStatus.VALID;
    }
}
