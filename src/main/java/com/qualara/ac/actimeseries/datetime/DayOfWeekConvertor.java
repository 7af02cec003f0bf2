/*
 * Maps times, counted in seconds since ONE_DAY is 86400, to consecutive indexes and back for a
 * daily series. With an increment of one day, only the configured days of the week produce points.
 * The constructor fills day2IndexMap and index2TimeList from start to end, and the lookups extend
 * both tables past that range when asked. With larger increments the index is plain arithmetic on
 * elapsed seconds and no tables are used. isValid adds the weekday filter on top of the inherited
 * range check.
 */
package com.qualara.ac.actimeseries.datetime;

import com.qualara.math.MissingValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class DayOfWeekConvertor extends AbstractDateTimeConvertor {
    private final static Logger log = Logger
            .getLogger(DayOfWeekConvertor.class);

    protected static final long ONE_DAY = 86400L;

    /**
     * Key is the day count from start as TimeUtils.getDays gives it; value is that day's position
     * in index2TimeList. Each valid day is added to both tables in the same step.
     */
    protected Map<Integer, Integer> day2IndexMap = new HashMap<Integer, Integer>();
    protected List<Double> index2TimeList = new ArrayList<Double>();
    /**
     * Day-of-week numbers that produce points; filled only when increments is 1.
     */
    protected Set<Integer> validDaySet = new HashSet<Integer>();
    protected int increments;

    /**
     * Constructs a DayOfWeekConvertor using the specified start time, end time, and conversion
     * settings.
     *
     * @param startTime
     * @param endTime
     * @param settings
     */
    public DayOfWeekConvertor(double startTime, double endTime,
            ConvertorSettings settings) {
        super(startTime, endTime, settings);

        increments = settings.getIncrements();

        // Example: a start day of MONDAY with 5 days per week gives {2,3,4,5,6}. Because
        // nextDayOfWeek wraps, FRIDAY with 3 days gives Friday, Saturday and Sunday.
        if (increments == 1) {
            DayOfWeek curDay = settings.getStartDayOfWeek();
            for (int i = 0; i < settings.getNumOfDaysPerWeek(); i++) {
                validDaySet.add(curDay.getVal());
                curDay = DayOfWeek.nextDayOfWeek(curDay);
            }

            numOfPoints = initialize(start, end);
        } else {
            // The cast applies to end - start before the division. Example: increments 7 and a
            // 20-day span gives 1728000 / 604800 = 2, plus 1, so 3 points.
            numOfPoints = (int) (end - start) / (int) (increments * ONE_DAY) + 1;
        }
    }

    @Override
    /**
     * {@inheritDoc}
     */
    public int mapTime2Index(double timeVal) {
        if (!isValid(timeVal)) {
            return -1;
        }

        if (increments == 1) {
            int days = TimeUtils.getDays(timeVal, start);

            // On a miss, initialize continues the walk from getLastTime() to timeVal, adding the
            // new valid days to both tables, and the lookup is then repeated. Its count is not
            // added to numOfPoints.
            Integer index = day2IndexMap.get(days);
            if (index != null) {
                return index;
            } else {
                initialize(getLastTime(), timeVal);
                return day2IndexMap.get(days);
            }
        } else {
            // Example: increments 7 and a time 10 days after start gives 864000 / 604800 = 1.
            return (int) (timeVal - start) / (int) (increments * ONE_DAY);
        }
    }

    @Override
    /**
     * {@inheritDoc}
     */
    public double mapIndex2Time(int index) {
        if (index < 0) {
            return MissingValue.getMissing();
        }

        if (increments == 1) {
            if (index < index2TimeList.size()) {
                return index2TimeList.get(index);
            } else {
                // increaseIndex grows index2TimeList until it has index + 1 entries, so the
                // following get stays in range.
                increaseIndex(index);
                return index2TimeList.get(index);
            }
        } else {
            // Example: increments 7 and index 2 gives start + 1209600 seconds.
            return start + index * increments * (int) ONE_DAY;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isValid(double time) {
        boolean result = super.isValid(time);
        if (result && increments == 1) {
            // setTime changes the inherited timeFuns, and the weekday read just after it depends
            // on that.
            timeFuns.setTime(time);
            int dayOfWeek = timeFuns.getDayOfWeek();
            result = validDaySet.contains(dayOfWeek);
        }
        return result;
    }

    /**
     * Gets the index of each day within the [beginTime, endTime] time period and returns the
     * number of time points.
     *
     * @param beginTime
     * @param endTime
     * @return The number of days in the valid time period.
     */
    private int initialize(double beginTime, double endTime) {
        // Steps one day at a time from beginTime to endTime, inclusive of endTime. It appends each
        // day whose weekday is valid, numbering from the current table size so that repeated calls
        // continue the sequence. Example: a Saturday begin with Monday to Friday valid over 7 days
        // skips the weekend, numbers Monday 0 to Friday 4 and returns 5.
        int len = 0;

        double time = beginTime;
        timeFuns.setTime(time);
        // The weekday is read once here and then advanced with nextDayOfWeek, in step with time.
        DayOfWeek dayOfWeek = DayOfWeek.fromValue(timeFuns.getDayOfWeek());

        while (time <= endTime) {
            if (validDaySet.contains(dayOfWeek.getVal())) {
                int days = TimeUtils.getDays(time, start);

                int lastValidIndex = day2IndexMap.size();
                day2IndexMap.put(days, lastValidIndex);
                index2TimeList.add(time);
                ++len;

                if (log.isDebugEnabled()) {
                    log.debug(" " + lastValidIndex + " "
                            + timeFuns.time2String(time));
                }
            }

            time += ONE_DAY;
            dayOfWeek = DayOfWeek.nextDayOfWeek(dayOfWeek);
        }

        return len;
    }

    private double getLastTime() {
        double time = 0.;
        if (index2TimeList.isEmpty()) {
            time = start;
        } else {
            // the day after the last stored valid day
            time = index2TimeList.get(index2TimeList.size() - 1) + ONE_DAY;
        }
        return time;
    }

    /**
     * Increase the index2TimeList to the larger of the current size or include the index. The data
     * structure is updated so that the new valid days are updated.
     *
     * @param index
     *            The index of the time.
     */
    private void increaseIndex(int index) {
        // Unlike initialize, this loop stops by count rather than by time. Example: with 3 stored
        // days and index 5, it adds the next three valid days.
        int curIndex = index2TimeList.size();

        double time = getLastTime();
        timeFuns.setTime(time);
        DayOfWeek dayOfWeek = DayOfWeek.fromValue(timeFuns.getDayOfWeek());

        while (curIndex <= index) {
            if (validDaySet.contains(dayOfWeek.getVal())) {
                int days = TimeUtils.getDays(time, start);

                int lastValidIndex = index2TimeList.size();
                day2IndexMap.put(days, lastValidIndex);
                index2TimeList.add(time);
                ++curIndex;

                if (log.isDebugEnabled()) {
                    log.debug(" " + lastValidIndex + " "
                            + timeFuns.time2String(time));
                }
            }

            time += ONE_DAY;
            dayOfWeek = DayOfWeek.nextDayOfWeek(dayOfWeek);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        return "DayOfWeekConvertor [day2IndexMap=" + day2IndexMap
                + ", index2TimeList=" + index2TimeList + ", validDaySet="
                + validDaySet + ", start=" + start + ", end=" + end
                + ", settings=" + settings + ", timeFuns=" + timeFuns
                + ", numOfPoints=" + numOfPoints + ", period=" + period + "]";
    }
}
