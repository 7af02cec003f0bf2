package com.qualara.ae.helpers;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Renders the engine's date and time values as text (UTC): dates are days since 1970-01-01,
 * times seconds since midnight, timestamps seconds since 1970-01-01 00:00:00, as the engine's
 * CSV writer renders them.
 */
public final class DateTimeHelper {

    private static final DateTimeHelper INSTANCE = new DateTimeHelper();

    private DateTimeHelper() {
    }

    public static DateTimeHelper getInstance() {
        return INSTANCE;
    }

    public String cfToDate(double days) {
        return format("yyyy-MM-dd", Math.round(days * 86400000.0));
    }

    public String cfToTime(double seconds) {
        return format("HH:mm:ss", Math.round(seconds * 1000.0));
    }

    public String cfToTimestamp(double seconds) {
        return format("yyyy-MM-dd HH:mm:ss", Math.round(seconds * 1000.0));
    }

    private static String format(String pattern, long millis) {
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }
}
