/*
 * Turns a numeric time value held in a string into display text. The number is scaled to epoch
 * milliseconds by the value unit, then printed as a date, time or timestamp in the stored time
 * zone, or as an hours:minutes:seconds duration. Input that does not parse as a number comes back
 * unchanged.
 */
package com.qualara.ac.output.format.formatter;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class DateTimeFormatter extends Formatter {
    public static enum FormatterMode {date, time, datetime, duration};
    public static enum TimeValueUnit {day, second, millisecond};
    
    private static final String PATTERN_DATE = "yyyy-MM-dd"; //$NON-NLS-1$
    private static final String PATTERN_TIME = "HH:mm:ss"; //$NON-NLS-1$
    private static final String PATTERN_TIMESTAMP = "yyyy-MM-dd HH:mm:ss"; //$NON-NLS-1$
    
    private final FormatterMode mode;
    private final TimeValueUnit valueUnit;
    
    /**
     * Defaults to UTC, and every pattern formatter built here uses it.
     */
    private TimeZone timeZone = TimeZone.getTimeZone("UTC"); //$NON-NLS-1$
    
    public DateTimeFormatter(FormatterMode mode, TimeValueUnit valueUnit) {
        this.mode = mode;
        this.valueUnit = valueUnit;
    }

    @Override
    public String format(String value) {
        Date date = null;
        try {
            date = getDate(value);
        } catch (NumberFormatException e) {
            return value;
        }
        
        // Duration is handled before getDateFormat, which has no pattern for this mode.
        if (mode == FormatterMode.duration) {
            return formatDuration(date.getTime());
        }
        
        return getDateFormat(mode).format(date);
    }

    private DateFormat getDateFormat(FormatterMode mode) {
        String pattern = null;
        switch (mode) {
            case date: pattern = PATTERN_DATE; break; 
            case time: pattern = PATTERN_TIME; break; 
            case datetime: pattern = PATTERN_TIMESTAMP; break;
        }
        // A new formatter is built on every call, using the locale inherited from Formatter, so no
        // instance is shared between calls.
        DateFormat dFormat = new SimpleDateFormat(pattern, locale);
        dFormat.setTimeZone(timeZone);
        return dFormat;
    }
    
    private String formatDuration(Long l) {
        // Hours are not wrapped at 24. For 3725000 ms this gives 1 hour, then 2 minutes from the
        // remaining 125000, then 5 seconds, printed "01:02:05".
        long hr = TimeUnit.MILLISECONDS.toHours(l);
        long min = TimeUnit.MILLISECONDS.toMinutes(l 
                - TimeUnit.HOURS.toMillis(hr));
        long sec = TimeUnit.MILLISECONDS.toSeconds(l 
                - TimeUnit.HOURS.toMillis(hr) 
                - TimeUnit.MINUTES.toMillis(min));
        return String.format("%02d:%02d:%02d", hr, min, sec);
    }
    
    private Date getDate(String value) throws NumberFormatException {
        long time;
        try {
            time = Long.parseLong(value);
        } catch (NumberFormatException e) {
            // Decimal text such as "1.5" falls back to a double and is truncated toward zero,
            // giving 1.
            time = (long)Double.parseDouble(value);
        }
        // Days and seconds are scaled to milliseconds, so a day value of 2 becomes 172800000,
        // which is 1970-01-03 in UTC. Millisecond values pass through.
        if (valueUnit == TimeValueUnit.day) {
            time = time * 24 * 60 * 60 * 1000;
        } else if (valueUnit == TimeValueUnit.second) {
            time = time * 1000;
        }
        return new Date(time);
    }
}
