/*
 * Maps times to indices by calendar year in steps of the configured increment, and maps indices
 * back to times. Years are read through the shared timeFuns, which each call moves with setTime
 * before reading.
 */
package com.qualara.ac.actimeseries.datetime;

import com.qualara.math.MissingValue;

public class YearDateTimeConvertor extends AbstractDateTimeConvertor
{
    private int startYear;
    private int yearIncrement;

    public YearDateTimeConvertor(double start, double end, ConvertorSettings settings)
    {
        super(start, end, settings);
        this.timeFuns.setTime(start);
        this.startYear = this.timeFuns.getYear();
        this.timeFuns.setTime(end);
        int endYear = this.timeFuns.getYear();

        this.yearIncrement = settings.getIncrements();
        // For example, an end 7 years after the start year with increment 3 gives 7 / 3 + 1 = 3
        // points.
        this.numOfPoints = (endYear - this.startYear) / this.yearIncrement + 1;
    }

    @Override
    public int mapTime2Index(double time)
    {
        if (!isValid(time))
        {
            return -1;
        }

        this.timeFuns.setTime(time);
        int curYear = this.timeFuns.getYear();
        // Integer division puts every year of a bucket on one index: 5 years after startYear with
        // increment 3 gives index 1.
        return (curYear - this.startYear) / this.yearIncrement;
    }

    @Override
    public double mapIndex2Time(int index)
    {
        if (index < 0)
        {
            return MissingValue.getMissing();
        }

        // Gives the bucket's first year, so a time mapped to an index and back loses the year
        // within the bucket.
        int curYear = this.startYear + index * this.yearIncrement;
        return this.timeFuns.getTime(curYear, 0);
    }

    @Override
    public String toString()
    {
        return new StringBuilder("YearDateTimeConvertor [startYear=").append(startYear).append(", start=").append(start)
                .append(", end=").append(end).append(", settings=").append(settings).append(", timeFuns=")
                .append(timeFuns).append(", numOfPoints=").append(numOfPoints).append(", period=").append(period)
                .append("]").toString();
    }

}
