/*
 * Maps times in seconds to week indices and back, stepping 604800 seconds from the start time.
 * week2IndexMap (week key from TimeUtils.getWeeks to index) and index2TimeList (week times) are
 * filled together. The constructor fills them first, and later calls add weeks on demand past the
 * last stored week.
 */
package com.qualara.ac.actimeseries.datetime;

import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.math.MissingValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class WeekConvertor extends AbstractDateTimeConvertor
{
    private static final Logger log = Logger.getLogger(WeekConvertor.class);

    // index is deal with int, 2^31-1 = 2147483647
    protected Map<Integer, Integer> week2IndexMap;
    /**
     * Week times in the order they were added; position i holds the time whose week key maps to i,
     * so this list and week2IndexMap must always grow together.
     */
    protected List<Double> index2TimeList;

    public WeekConvertor(double start, double end, ConvertorSettings settings)
    {
        super(start, end, settings);
        this.week2IndexMap = new HashMap<Integer, Integer>();
        this.index2TimeList = new ArrayList<Double>();

        // For example, start 0 and end 1209600 store the times 0, 604800 and 1209600, giving 3
        // points.
        this.numOfPoints = initialize(this.start, this.end);
    }

    @Override
    public int mapTime2Index(double time)
    {
        if (!isValid(time))
        {
            return -1;
        }

        int days = TimeUtils.getWeeks(time, this.start);
        Integer index = this.week2IndexMap.get(days);
        // On a miss, weeks are added from one week after the last stored time up to time;
        // numOfPoints is not changed by this.
        if (index != null)
        {
            return index;
        }

        // can't find the time, maybe the time is beyond last time.
        initialize(getLastTime(), time);
        return this.week2IndexMap.get(days);    // then the time must in the new dates
    }

    @Override
    public double mapIndex2Time(int index)
    {
        if (index < 0)
        {
            return MissingValue.getMissing();
        }

        // Stored indices are read directly; for example, index 10 on a list of 3 first adds
        // entries 3 through 10.
        if (index < this.index2TimeList.size())
        {
            return index2TimeList.get(index);
        }
        else
        {
            // just like time-to-index convertor, user must use sequence order.
            increaseIndex(index);
            return index2TimeList.get(index);
        }
    }

    private int initialize(double beginTime, double endTime)
    {
        int i = 0;
        // step one week (604800 seconds) at a time
        for (double time = beginTime; time <= endTime; time += 604800.0)
        {
            int weeks = TimeUtils.getWeeks(time, this.start);
            int lastValidIndex = week2IndexMap.size();
            // The map's size before the put becomes the index; this equals the list position as
            // long as each week key is new.
            week2IndexMap.put(weeks, lastValidIndex);
            index2TimeList.add(time);

            // Throws before i++ would wrap past Integer.MAX_VALUE, since the count is returned as
            // an int.
            if (i == Integer.MAX_VALUE)
            {
                throw new ACException(ACMessages.INTERNAL_ERROR);
            }
            i++;

            if (log.isDebugEnabled())
            {
                log.debug(" " + lastValidIndex + " " + this.timeFuns.time2String(time));
            }
        }
        return i;
    }

    private void increaseIndex(int index)
    {
        // Starts at the next free position and at the week after the last stored one, adding one
        // week per pass until the list holds index + 1 entries.
        int curIndex = index2TimeList.size();
        double time = getLastTime();
        while (curIndex <= index)
        {
            int weeks = TimeUtils.getWeeks(time, this.start);
            int lastValidIndex = week2IndexMap.size();
            week2IndexMap.put(weeks, lastValidIndex);
            index2TimeList.add(time);

            if (log.isDebugEnabled())
            {
                log.debug(" " + lastValidIndex + " " + this.timeFuns.time2String(time));
            }

            time += 604800.0;
            curIndex++;
        }
    }

    private double getLastTime()
    {
        double time;
        if (index2TimeList.isEmpty())
        {
            time = this.start;
        }
        else
        {
            time = index2TimeList.get(index2TimeList.size() - 1) + 604800.0;
        }
        return time;
    }

    @Override
    public String toString()
    {
        return new StringBuilder("WeekConvertor [week2IndexMap=").append(week2IndexMap)
                .append(", index2TimeList=").append(index2TimeList).append(", start=").append(start).append(", end=")
                .append(end).append(", settings=").append(settings).append(", timeFuns=").append(timeFuns)
                .append(", numOfPoints=").append(numOfPoints).append(", period=").append(period).append("]")
                .toString();
    }
}
