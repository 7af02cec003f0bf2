/*
 * Outlier-detection settings built on AnalysisSettings: target series groups, a start/end
 * time-point index window, a threshold, a TimeSettings and a cap on the number of targets.
 * ParameterParser.parseODSettings fills them from parameters. validate() checks the index window
 * against the inherited lag, t and numOfTimePoints, so those must be set before it runs.
 * checkTimeRange() supplies any start or end time the TimeSettings still lacks by defaulting the
 * index to lag or t and converting it with the TimeSettings' own convertor.
 */
package com.qualara.ac.tcm.analysis.parameter;

import com.qualara.ac.accode.ACException;
import com.qualara.ac.actimeseries.datetime.CyclicsEncoder;
import com.qualara.ac.actimeseries.datetime.DateTimeConvertor;
import com.qualara.ac.tcm.Utility;
import com.qualara.ac.tcm.i18n.Messages;

import java.util.Arrays;
import java.util.List;

public class ODSettings extends AnalysisSettings {
    public String copyright() {
        return "Copyright IBM Corp. 2011";
    }

    private List<List<String>> targetTimeSeries;

    public List<List<String>> getTargetTimeSeries() {
        return targetTimeSeries;
    }

    public void setTargetTimeSeries(List<List<String>> targetTimeSeries) {
        this.targetTimeSeries = targetTimeSeries;
    }

    protected int startTimePointIndex;

    public int getStartTimePointIndex() {
        return startTimePointIndex;
    }

    public void setStartTimePointIndex(int startTimePointIndex) {
        this.startTimePointIndex = startTimePointIndex;
    }

    protected int endTimePointIndex;

    public int getEndTimePointIndex() {
        return endTimePointIndex;
    }

    public void setEndTimePointIndex(int endTimePointIndex) {
        this.endTimePointIndex = endTimePointIndex;
    }

    /**
     * Starts at 0.95 on a new object; parseODSettings always overwrites it with the "threshold"
     * parameter.
     */
    protected double threshold = 0.95;

    public double getThreshold() {
        return threshold;
    }

    public void setThreshold(double threshold) {
        this.threshold = threshold;
    }

    protected TimeSettings timeSettings;

    public TimeSettings getTimeSettings() {
        return timeSettings;
    }

    public void setTimeSettings(TimeSettings timeSettings) {
        this.timeSettings = timeSettings;
    }

    private int maxTargetsNum;

    public int getMaxTargetsNum() {
        return maxTargetsNum;
    }

    public void setMaxTargetsNum(int maxTargetsNum) {
        this.maxTargetsNum = maxTargetsNum;
    }

    public void validate() {
        super.validate();

        // The window must satisfy lag <= start < end <= t. With lag 2 and t 10, start 2 and end 10
        // pass, start 1 fails the first test, and start 5 with end 5 fails the last.
        if (startTimePointIndex < lag ||
            endTimePointIndex > t ||
            startTimePointIndex >= endTimePointIndex) {
            throw new ACException(Messages.INVALID_TIME_POINT_RANGE);
        }

        // The end index may not pass the number of time points actually held; with numOfTimePoints
        // 8 and end 10 this throws even when end <= t.
        if (numOfTimePoints < endTimePointIndex) {
            throw new ACException(Messages.NO_ENOUGH_TIME_POINTS);
        }
    }

    /**
     * Only null bounds are filled; a bound whose time is already set keeps that time and its index
     * is not touched here. timeSettings and its DateTimeConvertor must be set before the call, or
     * the first dereference fails.
     */
    public void checkTimeRange() {
        //check time range
        TimeSettings timeSettings = getTimeSettings();
        DateTimeConvertor convertor = timeSettings.getDateTimeConvertor();
        if (timeSettings.isStdTime()) {
            if (timeSettings.getStdStartTime() == null) {
                // The index is set first because the conversion below reads it back through the
                // getter, so a missing start becomes index lag and the time of lag.
                setStartTimePointIndex(getLag());
                timeSettings.setStdStartTime(
                        (long) convertor
                                .mapIndex2Time(getStartTimePointIndex()));
            }
            // The same defaulting for the end bound: index t and the time that maps to t.
            if (timeSettings.getStdEndTime() == null) {
                setEndTimePointIndex(getT());
                timeSettings.setStdEndTime(
                        (long) convertor
                                .mapIndex2Time(getEndTimePointIndex()));
            }
        }
        else {
            // Cyclic (non-standard) times are kept as one value per cyclic level, so the encoder
            // is built from the convertor's cyclic ranges to split an encoded time into those
            // levels.
            CyclicsEncoder cyclicEncoder =
                    new CyclicsEncoder(
                            convertor
                                    .getConvertorSettings()
                                    .getCyclicRangeList());

            if (timeSettings.getNonStdStartTime() == null) {
                setStartTimePointIndex(getLag());

                // decode yields a value for every cyclic level, and Arrays.copyOf keeps only the
                // first getRemainedCyclics() of them; with three levels and two remained, [a, b,
                // c] becomes [a, b].
                timeSettings.setNonStdStartTime(Utility.toIntList(
                        Arrays.copyOf(cyclicEncoder
                                .decode(convertor
                                        .mapIndex2Time(getStartTimePointIndex())),
                                convertor.getConvertorSettings()
                                        .getRemainedCyclics())));
            }

            if (timeSettings.getNonStdEndTime() == null) {
                setEndTimePointIndex(getT());

                timeSettings.setNonStdEndTime(Utility.toIntList(
                        Arrays.copyOf(cyclicEncoder
                                .decode(convertor
                                        .mapIndex2Time(getEndTimePointIndex())),
                                convertor.getConvertorSettings()
                                        .getRemainedCyclics())));
            }
        }
    }
}
