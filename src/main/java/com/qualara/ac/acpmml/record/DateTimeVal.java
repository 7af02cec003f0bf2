package com.qualara.ac.acpmml.record;

import com.qualara.ac.acmetadata.score.DateTimeType;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.RealVal;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * A date or time value expressed the way a PMML field of dataType dateDaysSince[Y],
 * dateTimeSecondsSince[Y] or timeSeconds holds it: days or seconds since 1 January of year Y, or
 * seconds since midnight. It is a real number, so encoders and predicates treat it like any
 * other continuous value.
 * <p>
 * The wrapped value may be a date (days since 1970-01-01), a timestamp (seconds since
 * 1970-01-01T00:00Z), a time (seconds since midnight) or a plain number, which is taken as
 * already counted from the right origin.
 */
public class DateTimeVal extends RealVal {

    private static final long serialVersionUID = 1L;

    private static final long SECONDS_PER_DAY = 24L * 60L * 60L;

    private final DateTimeType type;

    /**
     * @param value the wrapped value; null or a null value gives a null (missing) result
     * @param type the PMML date/time type the value is expressed in
     */
    public DateTimeVal(DataVal value, DateTimeType type) {
        super();
        this.type = type;
        if (value == null || value.isNull()) {
            this.dataType = DataType.NULL_REAL;
        } else {
            this.val = convert(value, type);
            if (Double.isNaN(this.val)) {
                this.dataType = DataType.NULL_REAL;
            }
        }
    }

    /**
     * @return the date/time type of this value
     */
    public DateTimeType getDateTimeType() {
        return type;
    }

    /**
     * Tells whether values of a field of this type are counted from a fixed origin and must be
     * wrapped before scoring.
     * 
     * @param type the date/time type of a field
     * @return true for the dateDaysSince, dateTimeSecondsSince and timeSeconds types
     */
    public static boolean needConvertToTime(DateTimeType type) {
        if (type == null) {
            return false;
        }
        switch (type) {
            case DateDaysSince_0:
            case DateDaysSince_1960:
            case DateDaysSince_1970:
            case DateDaysSince_1980:
            case TimeSeconds:
            case DateTimeSecondsSince_0:
            case DateTimeSecondsSince_1960:
            case DateTimeSecondsSince_1970:
            case DateTimeSecondsSince_1980:
                return true;
            default:
                return false;
        }
    }

    /**
     * Returns the instant that lies the given number of seconds after the start (1 January,
     * 00:00 UTC) of a year, in seconds since 1970-01-01T00:00Z. With 0 seconds this is the start
     * of the year itself, e.g. 315532800 for 1980.
     * 
     * @param seconds seconds after the start of the year
     * @param sinceYear the year
     * @return seconds since 1970-01-01T00:00Z
     */
    public static double dateTimeSecondsSince(long seconds, int sinceYear) {
        return startOfYear(sinceYear) + seconds;
    }

    private static long startOfYear(int year) {
        GregorianCalendar calendar = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        calendar.clear();
        // Year 0 of the PMML types is the proleptic year 0, which the calendar calls 1 BC.
        if (year <= 0) {
            calendar.set(Calendar.ERA, GregorianCalendar.BC);
            calendar.set(Calendar.YEAR, 1 - year);
        } else {
            calendar.set(Calendar.YEAR, year);
        }
        calendar.set(Calendar.MONTH, Calendar.JANUARY);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        return Math.floorDiv(calendar.getTimeInMillis(), 1000L);
    }

    private static int sinceYear(DateTimeType type) {
        switch (type) {
            case DateDaysSince_1960:
            case DateTimeSecondsSince_1960:
                return 1960;
            case DateDaysSince_1970:
            case DateTimeSecondsSince_1970:
                return 1970;
            case DateDaysSince_1980:
            case DateTimeSecondsSince_1980:
                return 1980;
            default:
                return 0;
        }
    }

    /**
     * Seconds since 1970-01-01T00:00Z of a date, timestamp or time value; NaN for other types.
     */
    private static double epochSeconds(DataVal value) {
        double v = ((Number) value.getUnderlyingValue()).doubleValue();
        switch (value.getDataType()) {
            case DATE:
                return v * SECONDS_PER_DAY;
            case TIMESTAMP:
            case TIME:
                return v;
            default:
                return Double.NaN;
        }
    }

    private static double convert(DataVal value, DateTimeType type) {
        DataVal.DataType dataType = value.getDataType();
        boolean isTemporal = dataType == DataVal.DataType.DATE || dataType == DataVal.DataType.TIMESTAMP
                || dataType == DataVal.DataType.TIME;
        if (!isTemporal) {
            // A number is already counted from the type's origin.
            if (dataType == DataVal.DataType.INT || dataType == DataVal.DataType.REAL) {
                return ((Number) value.getUnderlyingValue()).doubleValue();
            }
            if (dataType == DataVal.DataType.STRING) {
                try {
                    return Double.parseDouble(((String) value.getUnderlyingValue()).trim());
                } catch (NumberFormatException e) {
                    return Double.NaN;
                }
            }
            return Double.NaN;
        }
        if (type == DateTimeType.TimeSeconds) {
            if (dataType == DataVal.DataType.DATE) {
                return 0;
            }
            double seconds = ((Number) value.getUnderlyingValue()).doubleValue();
            if (dataType == DataVal.DataType.TIMESTAMP) {
                seconds = seconds - Math.floor(seconds / SECONDS_PER_DAY) * SECONDS_PER_DAY;
            }
            return seconds;
        }
        double sinceOrigin = epochSeconds(value) - startOfYear(sinceYear(type));
        switch (type) {
            case DateDaysSince_0:
            case DateDaysSince_1960:
            case DateDaysSince_1970:
            case DateDaysSince_1980:
                return Math.floor(sinceOrigin / SECONDS_PER_DAY);
            default:
                return sinceOrigin;
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof RealVal)) {
            return false;
        }
        RealVal other = (RealVal) obj;
        if (isNull() || other.isNull()) {
            return isNull() && other.isNull();
        }
        return Double.doubleToLongBits(val) == Double.doubleToLongBits(other.getVal());
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }
}
