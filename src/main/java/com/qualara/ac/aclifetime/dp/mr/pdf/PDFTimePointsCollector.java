/*
 * Gathers the distinct non-missing begin and end times into a sorted set until its size passes
 * maxNumObservations. At that point it sets isOverLimitation, empties the set and ignores any
 * further records. merge unions the sets of two collectors that are both under the limit and
 * checks the limit again. Once either side is over the limit, the merged collector is over the
 * limit and empty, so the flag survives every later merge. calculator does nothing; callers read
 * isOverLimitation.
 */
package com.qualara.ac.aclifetime.dp.mr.pdf;

import com.qualara.ac.aclifetime.dp.base.DPUtils;
import com.qualara.ac.aclifetime.dp.enums.RecurrentDataStatus;
import com.qualara.ac.aclifetime.dp.enums.StatusType;
import com.qualara.ac.aclifetime.dp.mr.TimePointsCollector;
import com.qualara.ac.aclifetime.dp.settings.DPSettings;
import com.qualara.datarecord.DataVal;
import com.qualara.math.MissingValue;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.List;
import java.util.TreeSet;

/**
 * Counts the distinct observed times of the distribution fitting. Past maxNumObservedTimes the
 * data is too big to be held by one reducer: the collector stops collecting and says so, and the
 * fitting then runs over the data in passes.
 */
public class PDFTimePointsCollector implements TimePointsCollector {

    private static final long serialVersionUID = 1L;

    /**
     * Using a set means a time seen many times counts once toward the limit.
     */
    private TreeSet<Double> timePoints = new TreeSet<Double>();

    private int maxNumObservations = 10000;

    /**
     * Once true, this flag is never cleared; only readObject can set it back from the stream.
     */
    private boolean isOverLimitation = false;

    public PDFTimePointsCollector() {
    }

    public PDFTimePointsCollector(DPSettings settings) {
        maxNumObservations = settings.getMaxNumObservations();
    }

    @Override
    public void updateTimePoint(StatusType status, double beginTime, double endTime, double frequency) {
        // After the limit is passed, records are not looked at at all.
        if (isOverLimitation) {
            return;
        }
        add(beginTime);
        // Both times are added before the check. With the limit at 10000 and 9999 times held, a
        // record with two new times brings the set to 10001, which passes the limit.
        add(endTime);
        checkLimit();
    }

    private void add(double time) {
        if (!MissingValue.isMissing(time) && !Double.isNaN(time)) {
            timePoints.add(time);
        }
    }

    private void checkLimit() {
        if (timePoints.size() > maxNumObservations) {
            isOverLimitation = true;
            // The set is emptied to release its memory; the flag alone records that the limit was
            // passed.
            timePoints.clear();
        }
    }

    @Override
    public void updateTimePoint(DataVal subjectID, RecurrentDataStatus status, List<double[]> recordList) {
    }

    @Override
    public void merge(TimePointsCollector other) {
        PDFTimePointsCollector collector = (PDFTimePointsCollector) other;
        // An over-limit collector on either side makes the merged collector over the limit.
        isOverLimitation = isOverLimitation || collector.isOverLimitation;
        if (isOverLimitation) {
            timePoints.clear();
        } else {
            timePoints.addAll(collector.timePoints);
            // The union can pass the limit even when neither side does. For example, two sets of
            // 6000 times that share fewer than 2000 add up to more than 10000 with a limit of
            // 10000.
            checkLimit();
        }
    }

    @Override
    public void calculator() {
    }

    /**
     * The value is final only once every mapper's collector has been merged.
     */
    public boolean isOverLimitation() {
        return isOverLimitation;
    }

    @Override
    public int getNMerged() {
        return 0;
    }

    @Override
    public void writeObject(DataOutput dataOutput) throws IOException {
        // The write order must match the read order in readObject.
        dataOutput.writeInt(maxNumObservations);
        dataOutput.writeBoolean(isOverLimitation);
        DPUtils.writeDoubleTreeSet(timePoints, dataOutput);
    }

    @Override
    public Object readObject(DataInput dataInput) throws IOException {
        maxNumObservations = dataInput.readInt();
        isOverLimitation = dataInput.readBoolean();
        timePoints = DPUtils.readDoubleTreeSet(dataInput);
        return this;
    }

    @Override
    public String getInstanceClassName() {
        return PDFTimePointsCollector.class.getName();
    }

    @Override
    public PDFTimePointsCollector clone() {
        // Only the limit is copied, so the clone starts with an empty set and the flag cleared.
        PDFTimePointsCollector collector = new PDFTimePointsCollector();
        collector.maxNumObservations = maxNumObservations;
        return collector;
    }
}
