/*
 * Maps times in seconds to indexes and back for an hourly series with points increments hours
 * apart. The mapping is regular when isInOneDay() is false and the increment divides 24. Then
 * start and end are floored to increment boundaries counted from the configured start hour, and
 * only the hours listed for each weekday in validDayHourMap count; in any other case the index is
 * plain arithmetic on elapsed seconds. In regular mode index2TimeList is paired either with
 * time2IndexMap, one entry per point, or, when ConvertorUtils.isTooManyTimePoints says so, with
 * the sparse time2IndexList. The sparse list stores only the first point, each start-hour point
 * and the last point, and times in between are computed from the nearest stored entry. initialize
 * builds the tables, and the lookups extend them through getLastTime and increaseIndex.
 */
package com.qualara.ac.actimeseries.datetime;

import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.math.MissingValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class HourOfDayConvertor extends AbstractDateTimeConvertor {
    private final static Logger log = Logger.getLogger(HourOfDayConvertor.class);

    protected static final long ONE_HOUR = 3600L;

    /**
     * Each of these three tables stays null unless the mode is regular. The map is used only when
     * the points are not too many; its key is the number of increments since start, and its value
     * is the index.
     */
    protected Map<Integer, Integer> time2IndexMap = null;
    /**
     * Sparse mode only. These are the indexes of the stored entries, in the same positions as
     * their times in index2TimeList and in ascending order.
     */
    protected List<Integer> time2IndexList = null;
    protected List<Double> index2TimeList = null;

    /**
     * Stores the valid hours for each day of week: key is the day of week value, value is the set
     * of valid hours for that day.
     */
    protected Map<Integer, Set<Integer>> validDayHourMap = new HashMap<Integer, Set<Integer>>();

    /** true if the period spans more than one day and the increments divide 24 evenly. */
    protected boolean isRegular = false;

    /** Number of hours between recorded time points. */
    protected int increments;

    /** Whether there are too many time points so that a list (instead of a Map) should be used. */
    protected boolean isTooManyTimePoints = false;

    /**
     * Constructs a HourOfDayConvertor using the specified start time, end time, and conversion
     * settings.
     *
     * @param startTime
     * @param endTime
     * @param settings
     */
    public HourOfDayConvertor(double startTime, double endTime,
            ConvertorSettings settings) {
        super(startTime, endTime, settings);

        increments = settings.getIncrements();

        // Example: increments 6 divides 24 and can be regular, while increments 5 leaves a
        // remainder of 4 and never is.
        if (!isInOneDay() && 24 % increments == 0) {
            isRegular = true;
        }


        if (isRegular) {

            // Flooring before the tables are built puts every stored time on the increment grid
            // that isValid and floorHour also use.
            start = floorHour(start);
            end = floorHour(end);

            if (log.isDebugEnabled()) {
                log.debug("Floored start time: " + timeFuns.time2String(start, settings.getTimeInterval()));
                log.debug("Floored end time: " + timeFuns.time2String(end, settings.getTimeInterval()));
            }

            validDayHourMap = ConvertorUtils.createValidDayHourMap(settings);

            isTooManyTimePoints = ConvertorUtils.isTooManyTimePoints(start, end, settings);

            if (isTooManyTimePoints) {
                time2IndexList = new ArrayList<Integer>();
            } else {
                time2IndexMap = new HashMap<Integer, Integer>();
            }

            index2TimeList = new ArrayList<Double>();

            numOfPoints = initialize(start, end);
        } else {
            // Example: increments 2 and a 10-hour span gives 36000 / 7200 = 5, plus 1, so 6
            // points.
            numOfPoints = (int) (end - start) / (int) (increments * ONE_HOUR) + 1;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int mapTime2Index(double timeVal) {
        if (!isValid(timeVal)) {
            return -1;
        }

        if (!isRegular) {
            return (int) (timeVal - start) / (increments * (int) ONE_HOUR);
        } else if (!isTooManyTimePoints) {
            // The key counts increments since start, computed the same way initialize computes it
            // when it fills the map.
            int days = TimeUtils.getHours(timeVal, start) / increments;
            Integer index = time2IndexMap.get(days);

            if (index != null) {
                return index;
            } else {
                initialize(getLastTime(), timeVal);
                return time2IndexMap.get(days);
            }
        } else {
            // Sparse mode: when timeVal lies past the last stored time, the walk is extended first
            // so that a stored entry exists at or before it.
            double lastTime = getLastTime();
            if (timeVal > lastTime) {
                initialize(lastTime, timeVal);
            }

            int lastIndex = index2TimeList.size() - 1;
            int curIndex = ConvertorUtils.binarySearch(index2TimeList, timeVal);
            int closeIndex = time2IndexList.get(curIndex);
            double closeTime = index2TimeList.get(curIndex);

            // From the stored entry, the loop steps one increment at a time and counts indexes
            // until the next step would pass timeVal. Example: with an entry at index 10, time T
            // and increments 1, a timeVal of T + 2.5h returns 12, the point at T + 2h.
            do {
                if (closeTime <= timeVal) {
                    closeTime += ONE_HOUR * increments;

                    if (closeTime > timeVal) {
                        return closeIndex;
                    } else {
                        ++closeIndex;

                        if (curIndex < lastIndex
                                && closeIndex == time2IndexList.get(curIndex + 1)) {
                            // If the count reaches the next stored entry's index, the stored run
                            // ended before timeVal, so the previous index is returned.
                            return closeIndex - 1;
                        }
                    }
                } else {
                    // Reached only when the entry itself lies after timeVal.
                    return closeIndex - 1;
                }
            } while (true);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public double mapIndex2Time(int index) {
        if (index < 0) {
            return MissingValue.getMissing();
        }

        if (!isRegular) {
            return start + index * increments * (int) ONE_HOUR;
        } else if (!isTooManyTimePoints) {
            if (index < index2TimeList.size()) {
                return index2TimeList.get(index);
            } else {
                increaseIndex(index);
                return index2TimeList.get(index);
            }
        } else {
            // The last entry in time2IndexList is the highest index recorded so far; higher
            // indexes need the walk to be extended.
            int lastIndex = time2IndexList.get(time2IndexList.size() - 1);
            if (index > lastIndex) {
                increaseIndex(index);
            }

            int curIndex = ConvertorUtils.binarySearch(time2IndexList, index);
            int closeIndex = time2IndexList.get(curIndex);
            double closeTime = index2TimeList.get(curIndex);

            // Example: an entry at index 24 and time A, with increments 1, gives A + 3 * 3600 for
            // index 27.
            return closeTime + (index - closeIndex) * ONE_HOUR * increments;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isValid(double time) {
        if (super.isValid(time)) {
            if (!isRegular) {
                return true;
            } else {

                // Floor the time to the start of its increment.
                time = floorHour(time);

                // The weekday and hour are read from the floored time, so any time inside a valid
                // increment counts as valid.
                timeFuns.setTime(time);
                int dayOfWeek = timeFuns.getDayOfWeek();
                int hourOfDay = timeFuns.getHourOfDay();

                return isValid(dayOfWeek, hourOfDay);

            }
        } else {
            return false;
        }
    }

    /**
     * Returns true if the specified day / hour is valid.
     *
     * @param dayOfWeek
     * @param hourOfDay
     */
    protected boolean isValid(int dayOfWeek, int hourOfDay) {

        boolean result = false;
        // A weekday with no set in the map has no valid hours.
        Set<Integer> hourSet = validDayHourMap.get(dayOfWeek);

        if (hourSet != null && hourSet.contains(hourOfDay)) {
            result = true;
        }
        return result;
    }


    /**
     * Floors the specified time down to the nearest increment boundary counted from the start hour
     * of day.
     *
     * @param time
     */
    private double floorHour(double time) {
        // Subtracts whole hours only, so minutes and seconds are kept. Example: with start hour 8
        // and increments 6, hour 15 gives (15 - 8) % 6 = 1 and becomes 14. Hour 3 gives (24 + 3 -
        // 8) % 6 = 1 and becomes 2. Hour 8 gives 24 % 6 = 0 and is unchanged.
        timeFuns.setTime(time);
        int hourOfDay = timeFuns.getHourOfDay();

        int mod = 0;
        if (hourOfDay > settings.getStartHourOfDay()) {
            mod = (hourOfDay - settings.getStartHourOfDay()) % increments;
        } else {
            mod = (24 + hourOfDay - settings.getStartHourOfDay()) % increments;
        }

        return time - mod * ONE_HOUR;
    }

    /**
     * Gets the index of each hour within the [begin, end] time period and returns the
     * number of time points.
     *
     * @param begin
     * @param end
     * @return The number of time points in the valid time period.
     */
    protected int initialize(double begin, double end) {
        int len = 0;

        // When sparse mode is extended, counting resumes one past the last recorded index so that
        // new indexes follow on from it.
        if (isTooManyTimePoints && time2IndexList.size() > 0) {
            len = time2IndexList.get(time2IndexList.size() - 1) + 1;
        }

        double time = begin;
        timeFuns.setTime(time);
        DayOfWeek dayOfWeek = DayOfWeek.fromValue(timeFuns.getDayOfWeek());
        // After this point the hour and weekday are advanced by arithmetic rather than read again.
        // Adding increments and wrapping at 24 moves to the next weekday, which keeps them in step
        // with time.
        int hourOfDay = timeFuns.getHourOfDay();

        if (isTooManyTimePoints) {
            double lastTime = MissingValue.getMissing();

            while (time <= end) {
                if (isValid(dayOfWeek.getVal(), hourOfDay)) {
                    int lastValidIndex = len;

                    // In sparse mode only the first point and each point at the start hour are
                    // stored as entries. The points between them are implied by consecutive
                    // increments.
                    if (lastValidIndex == 0
                            || hourOfDay == settings.getStartHourOfDay()) {
                        time2IndexList.add(lastValidIndex);
                        index2TimeList.add(time);
                    }

                    lastTime = time;

                    // Stops before len would overflow past Integer.MAX_VALUE.
                    if (len == Integer.MAX_VALUE) {
                        throw new ACException(ACMessages.INTERNAL_ERROR);
                    }

                    ++len;

                    if (log.isDebugEnabled()) {
                        log.debug(" " + lastValidIndex + " "
                                + timeFuns.time2String(time));
                    }
                }

                time += increments * ONE_HOUR;
                hourOfDay += increments;

                if (hourOfDay >= 24) {
                    hourOfDay %= 24;
                    dayOfWeek = DayOfWeek.nextDayOfWeek(dayOfWeek);
                }
            }

            // Stores the final valid point so that mapIndex2Time and the search have an upper
            // entry. getLastTime then resumes one increment after it.
            if (!MissingValue.isMissing(lastTime)) {
                time2IndexList.add(len - 1);
                index2TimeList.add(lastTime);
            }
        } else {
            while (time <= end) {
                if (isValid(dayOfWeek.getVal(), hourOfDay)) {
                    int hours = TimeUtils.getHours(time, start) / increments;
                    int lastValidIndex = time2IndexMap.size();
                    time2IndexMap.put(hours, lastValidIndex);
                    index2TimeList.add(time);
                    ++len;

                    if (log.isDebugEnabled()) {
                        log.debug(" " + lastValidIndex + " "
                                + timeFuns.time2String(time));
                    }
                }

                time += increments * ONE_HOUR;
                hourOfDay += increments;

                if (hourOfDay >= 24) {
                    hourOfDay %= 24;
                    dayOfWeek = DayOfWeek.nextDayOfWeek(dayOfWeek);
                }
            }
        }

        return len;
    }

    /**
     * Increases the index2TimeList to the larger of the current size or include the index. The
     * data structure is updated so that the new valid hours are updated.
     *
     * @param index
     *            The index of the time.
     */
    protected void increaseIndex(int index) {
        // In sparse mode the list size counts entries, not points, so the next index comes from
        // the last recorded index instead.
        int curIndex = index2TimeList.size();
        if (isTooManyTimePoints) {
            curIndex = time2IndexList.get(time2IndexList.size() - 1) + 1;
        }

        double time = getLastTime();
        timeFuns.setTime(time);
        DayOfWeek dayOfWeek = DayOfWeek.fromValue(timeFuns.getDayOfWeek());
        int hourOfDay = timeFuns.getHourOfDay();

        if (isTooManyTimePoints) {
            while (curIndex <= index) {
                if (isValid(dayOfWeek.getVal(), hourOfDay)) {
                    // Only start-hour entries are added here. Unlike initialize, no closing entry
                    // is stored for the last point.
                    if (hourOfDay == settings.getStartHourOfDay()) {
                        time2IndexList.add(curIndex);
                        index2TimeList.add(time);
                    }

                    ++curIndex;

                    if (log.isDebugEnabled()) {
                        log.debug(" " + curIndex + " "
                                + timeFuns.time2String(time));
                    }
                }

                time += increments * ONE_HOUR;
                hourOfDay += increments;

                if (hourOfDay >= 24) {
                    hourOfDay %= 24;
                    dayOfWeek = DayOfWeek.nextDayOfWeek(dayOfWeek);
                }
            }
        } else {
            while (curIndex <= index) {
                if (isValid(dayOfWeek.getVal(), hourOfDay)) {
                    int hours = TimeUtils.getHours(time, start) / increments;
                    int lastValidIndex = time2IndexMap.size();
                    time2IndexMap.put(hours, lastValidIndex);
                    index2TimeList.add(time);
                    ++curIndex;

                    if (log.isDebugEnabled()) {
                        log.debug(" " + lastValidIndex + " "
                                + timeFuns.time2String(time));
                    }
                }

                time += increments * ONE_HOUR;
                hourOfDay += increments;

                if (hourOfDay >= 24) {
                    hourOfDay %= 24;
                    dayOfWeek = DayOfWeek.nextDayOfWeek(dayOfWeek);
                }
            }
        }
    }

    /**
     * Returns start when nothing is stored yet; otherwise one increment after the last stored
     * time.
     */
    protected double getLastTime() {
        double time = 0.;
        if (index2TimeList.isEmpty()) {
            time = start;
        } else {
            // one increment after the last stored time
            time = index2TimeList.get(index2TimeList.size() - 1) + ONE_HOUR
                    * increments;
        }
        return time;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        return "HourOfDayConvertor [time2IndexMap=" + time2IndexList
                + ", index2TimeList=" + index2TimeList + ", validDayHourMap="
                + validDayHourMap + ", start=" + start + ", end=" + end
                + ", settings=" + settings + ", timeFuns=" + timeFuns
                + ", numOfPoints=" + numOfPoints + ", period=" + period + "]";
    }
}
