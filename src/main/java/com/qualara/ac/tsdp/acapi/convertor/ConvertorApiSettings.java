package com.qualara.ac.tsdp.acapi.convertor;

import com.qualara.ac.acbase.ParamParser;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.actimeseries.datetime.ConvertorHelper;
import com.qualara.ac.actimeseries.datetime.ConvertorSettings;
import com.qualara.ac.actimeseries.datetime.CyclicValidRange;
import com.qualara.ac.actimeseries.datetime.CyclicsEncoder;
import com.qualara.ac.actimeseries.datetime.DateTimeConvertor;
import com.qualara.ac.actimeseries.datetime.TimeInterval;
import com.qualara.ac.tsdp.i18n.Messages;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.math.MissingValue;

import java.util.List;

/**
 * Resolves the request into an inclusive index range [startIndex, endIndex] over the series of the
 * convertor; indexes past getNumOfPoints() - 1 are future points.
 */
public class ConvertorApiSettings {
    protected DateTimeConvertor dateTimeConvertor;
    protected ConvertorSettings convertorSettings;
    protected CyclicsEncoder cyclicEncoder;

    public String copyright(){
        return "Copyright Example Vendor 2011"; 
    }

    protected boolean expandEndTime = false;
    protected int numOfExpandedTimes = 1; //number of time points of future 

    protected int startIndex;
    protected int endIndex;

    public void parseAndValidateParams(Parameters params,
            ContainerChannel inputContainer) {
        this.dateTimeConvertor = ConvertorHelper.createConvertor(inputContainer);
        this.convertorSettings = dateTimeConvertor.getConvertorSettings();
        // The encoder must exist before getStartOrEndTime, which encodes non-standard times with
        // it.
        this.cyclicEncoder = new CyclicsEncoder(this.convertorSettings
                .getCyclicRangeList());

        //read params
        ParamParser parser = ParamParser.getParser(params);
        //API type
        ApiType apiType = ApiType.valueOf(parser.getString("apiType"));
        //max num of future time that user could input
        int maxNumOfFutureTimes = parser.getInt("maxNumOfFutureTimes");

        //for predict at startTime and get future values until endTime
        this.expandEndTime = parser.getBool("expandEndTime");
        // Only added to the end index when expandEndTime is set.
        this.numOfExpandedTimes = parser.getInt("numOfExpandedTimes");

        Long userStartTime;
        Long userEndTime;
        int startTimePoints, endTimePoints;
        switch (apiType) {
        case TIME:
            userStartTime = getStartOrEndTime(parser, true);
            if (userStartTime == null) {
                throw new ACException(Messages.START_TIME_REQUIRED);
            }
            userEndTime = getStartOrEndTime(parser, false);
            if (userEndTime == null) {
                throw new ACException(Messages.END_TIME_REQUIRED);
            }
            // Compared as encoded times, before either is mapped to an index.
            if (userStartTime > userEndTime) {
                throw new ACException(Messages.INCORRECT_START_END_TIMES);
            }
            this.startIndex = this.dateTimeConvertor.mapTime2Index(userStartTime);
            // -1 means no observed point at that time, so step forward toward the end time. If
            // none is found, the index stays -1 and is rejected below.
            if (this.startIndex == -1) {
                //for the first time point of which does not exist, get start time index by the nearest time point with which exists
                this.startIndex = findIndexOfNearestTime(userStartTime,
                        userEndTime, true);
            }
            this.endIndex = this.dateTimeConvertor.mapTime2Index(userEndTime);
            // Step backward toward the start time instead, so the range only shrinks inward.
            if (this.endIndex == -1) {
                this.endIndex = findIndexOfNearestTime(userEndTime,
                        userStartTime, false);
            }
            break;
        // Indexes are offsets from the last observation: with 50 points, startIndex -4 and
        // endIndex 2 give 45..51.
        case NEWEST:
            startTimePoints = parser.getInt("startIndex");
            endTimePoints = parser.getInt("endIndex");
            if (startTimePoints > endTimePoints) {
                throw new ACException(Messages.INCORRECT_START_END_TIMES);
            }
            this.startIndex = this.dateTimeConvertor.getNumOfPoints() - 1
                    + startTimePoints;
            this.endIndex = this.dateTimeConvertor.getNumOfPoints() - 1
                    + endTimePoints;
            break;
        default:
            break;
        }

        //check both start index and end index
        if (this.startIndex < 0) {
            throw new ACException(Messages.START_TIME_BEFORE_FIRST_OBSERVATION);
        }

        // Expansion comes before the upper bound check, so expanded points count against
        // maxNumOfFutureTimes.
        if (this.expandEndTime) {
            this.endIndex += this.numOfExpandedTimes;
        }

        // With 50 points and maxNumOfFutureTimes 100, endIndex may reach 149.
        if (this.endIndex > this.dateTimeConvertor.getNumOfPoints() - 1
                + maxNumOfFutureTimes) {
            throw new ACException(Messages.END_TIME_FAR_AFTER_OBSERVATION);
        }
    }

    /**
     * @return the expandEndTime
     */
    public boolean isExpandEndTime() {
        return expandEndTime;
    }

    /**
     * @return the numOfExpandedTimes
     */
    public int getNumOfExpandedTimes() {
        return numOfExpandedTimes;
    }

    /**
     * @return the startIndex
     */
    public int getStartIndex() {
        return startIndex;
    }

    /**
     * @return the endIndex
     */
    public int getEndIndex() {
        return endIndex;
    }

    /**
     * @return the dateTimeConvertor
     */
    public DateTimeConvertor getDateTimeConvertor() {
        return dateTimeConvertor;
    }

    /**
     * @return the convertorSettings
     */
    public ConvertorSettings getConvertorSettings() {
        return convertorSettings;
    }

    /**
     * The parameter name depends on whether the interval is standard. Returns null when the
     * parameter is absent or its list is empty, and callers treat that as missing.
     */
    private Long getStartOrEndTime(ParamParser parser, boolean isStartTime) {
        Long result = null;
        String timeParamName = null;
        if (isStartTime) {
            if (TimeInterval.isStdDateTime(this.convertorSettings
                    .getTimeInterval())) {
                timeParamName = "stdStartTime";
            } else {
                timeParamName = "nonStdStartTime";
            }
        } else {
            if (TimeInterval.isStdDateTime(this.convertorSettings
                    .getTimeInterval())) {
                timeParamName = "stdEndTime";
            } else {
                timeParamName = "nonStdEndTime";
            }
        }

        if (TimeInterval.isStdDateTime(this.convertorSettings.getTimeInterval())) {
            if (parser.hasParam(timeParamName)) {
                result = parser.getLong(timeParamName);
            }
        } else {
            if (parser.hasParam(timeParamName)) {
                List<Integer> startList = parser.getIntList(timeParamName);
                if (startList != null && !startList.isEmpty()) {
                    //the input time point may contain fewer values than the cyclic periods
                    //check the size of num of non-std date time
                    int remainedCycs = this.convertorSettings
                            .getCyclicRangeList().size()
                            - this.convertorSettings.getAggreLevel();
                    if (startList.size() != remainedCycs) {
                        throw new ACException("Wrong format of none standard time",
                                Messages.WRONG_SIZE_Of_CYCLIC_PERIOD);
                    }
                    double dVal = this.cyclicEncoder.encode(toDoubleArray(startList));
                    // The encoder signals a combination it cannot encode with a missing value.
                    if (MissingValue.isMissing(dVal)) {
                        throw new ACException(Messages.INVALID_CYCLIC_TIME);
                    }
                    result = (long) dVal;
                }
            }
        }
        return result;
    }

    /**
     * Pads the trailing cyclic components with each range's minimum: 3 ranges and [2, 5] give [2,
     * 5, min of third].
     */
    private double[] toDoubleArray(List<Integer> intList) {

        int totalCycs = this.convertorSettings.getCyclicRangeList().size();
        int remainedCycs = intList.size();
        double[] result = new double[totalCycs];
        for (int i = 0; i < totalCycs; i++) {
            if (i < remainedCycs) {
                result[i] = intList.get(i);
            } else {
                result[i] = this.convertorSettings
                        .getCyclicRangeList().get(i).getMin(); //default value
            }
        }
        return result;
    }

    /**
     * @param time
     * @param referTime
     *            time point in the time range
     * @param isForward
     *            True for binding the first existing date time index if the input
     *            time point is out the range; otherwise, false for binding the
     *            last existing date time index.
     * @return the index of the nearest existing time point, or -1 if none
     */
    private int findIndexOfNearestTime(Long time, Long referTime,
            boolean isForward) {
        // Step size in seconds. SECOND and all other intervals keep the 1-unit step.
        Long deltaTime = 1L; //default is secs
        int index = -1;
        TimeInterval interval = this.convertorSettings.getTimeInterval();
        //date times in the starting or ending points are not existing in the input data, could not find nearest index by index directly
        //try to step out to get nearest existing date times in future or historical time points
        //only support std date times
        if (interval.equals(TimeInterval.DAY)
                || interval.equals(TimeInterval.HOUR)
                || interval.equals(TimeInterval.MINUTE)
                || interval.equals(TimeInterval.SECOND)) {
            switch (interval) {
            case DAY:
                deltaTime = 86400L;
                break;
            case HOUR:
                deltaTime = 3600L;
                break;
            case MINUTE:
                deltaTime = 60L;
                break;
            default:
                break;
            }
        }

        // The loops stop at referTime, so a search never passes the other end of the range and
        // returns -1 when nothing lies between. Boxed arithmetic leaves the caller's value
        // unchanged.
        if (isForward) {
            //jump to future for the nearest time
            while (index == -1 && time < referTime) {
                time += deltaTime;
                index = this.dateTimeConvertor.mapTime2Index(time);
            }
        } else {
            //jump to history for the nearest time
            while (index == -1 && time > referTime) {
                time -= deltaTime;
                index = this.dateTimeConvertor.mapTime2Index(time);
            }
        }
        return index;
    }
}
