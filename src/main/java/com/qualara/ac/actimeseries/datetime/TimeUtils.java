package com.qualara.ac.actimeseries.datetime;

/**
 * Whole numbers of time units between two times in seconds (UTC, so every day has 86400
 * seconds). Differences are rounded to the millisecond first, so a time that is a whole number of
 * units after the start is never counted one short through rounding.
 */
public final class TimeUtils {

    public static final double SECONDS_PER_MINUTE = 60.0;
    public static final double SECONDS_PER_HOUR = 3600.0;
    public static final double SECONDS_PER_DAY = 86400.0;
    public static final double SECONDS_PER_WEEK = 604800.0;

    private TimeUtils() {
    }

    private static int units(double time, double start, double unit) {
        double diff = Math.rint((time - start) * 1000.0) / 1000.0;
        return (int) Math.floor(diff / unit);
    }

    public static int getSeconds(double time, double start) {
        return units(time, start, 1.0);
    }

    public static int getMinuts(double time, double start) {
        return units(time, start, SECONDS_PER_MINUTE);
    }

    public static int getHours(double time, double start) {
        return units(time, start, SECONDS_PER_HOUR);
    }

    public static int getDays(double time, double start) {
        return units(time, start, SECONDS_PER_DAY);
    }

    public static int getWeeks(double time, double start) {
        return units(time, start, SECONDS_PER_WEEK);
    }
}
