package com.qualara.ac.actimeseries.datetime;

/**
 * Maps the times of a time series (seconds since 1970-01-01, UTC) to consecutive point indexes
 * and back, for one time interval (days, months, cyclic periods ...) from a start time on.
 */
public interface DateTimeConvertor {

    /**
     * The number of points between the start and the end time the convertor was made for.
     */
    int getNumOfPoints();

    /**
     * The index of the point a time falls on, -1 for a time that is not valid.
     */
    int mapTime2Index(double timeVal);

    /**
     * The time of the point with this index, missing for a negative index.
     */
    double mapIndex2Time(int index);

    /**
     * The number of points of one seasonal cycle (7 for days in a week, 12 for months ...).
     */
    int getPeriod();

    /**
     * Whether the time can be mapped: not missing and not before the start.
     */
    boolean isValid(double timeVal);

    ConvertorSettings getConvertorSettings();
}
