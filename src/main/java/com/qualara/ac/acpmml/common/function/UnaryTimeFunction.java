package com.qualara.ac.acpmml.common.function;

import com.qualara.ac.acmetadata.VariableStorage;
import com.qualara.ac.acpmml.record.DateTimeVal;
import com.qualara.ac.actimeseries.datetime.TimeFuns;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.IntVal;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeParseException;

/**
 * Base for one-argument date and time functions. A wrong argument count gives a null IntVal.
 * {@link #fromDateTime} turns a date or time argument into a {@link TimeFuns} for the date and
 * time functions of this package.
 */
public abstract class UnaryTimeFunction implements Function {

    private static final double SECONDS_PER_DAY = 24.0 * 60 * 60;

    @Override
    public DataVal apply(DataVal[] parms) {
        if (parms.length == 1) {
            return compute(parms[0]);
        }
        return IntVal.makeNull();
    }

    @Override
    public VariableStorage parameterType() {
        return VariableStorage.Unknown;
    }

    protected abstract DataVal compute(DataVal parm);

    /**
     * The instant of a date or time argument, in seconds since 1970-01-01T00:00Z (UTC): a date
     * (days since 1970), a timestamp or time (seconds), a value a PMML model counts from its
     * origin (DateTimeVal, e.g. days since 1960 for dateDaysSince[1960]), a number (seconds since
     * 1970) or a text "yyyy-MM-dd" or "yyyy-MM-ddTHH:mm:ss". A null or unreadable value gives
     * NaN.
     * 
     * @param value the argument
     * @return the instant as a TimeFuns
     */
    public static TimeFuns fromDateTime(DataVal value) {
        TimeFuns time = new TimeFuns();
        time.setTime(epochSeconds(value));
        return time;
    }

    private static double epochSeconds(DataVal value) {
        if (value == null || value.isNull()) {
            return Double.NaN;
        }
        if (value instanceof DateTimeVal) {
            DateTimeVal dt = (DateTimeVal) value;
            double v = dt.getVal();
            switch (dt.getDateTimeType()) {
            case DateDaysSince_0:
                return DateTimeVal.dateTimeSecondsSince(0L, 0) + v * SECONDS_PER_DAY;
            case DateDaysSince_1960:
                return DateTimeVal.dateTimeSecondsSince(0L, 1960) + v * SECONDS_PER_DAY;
            case DateDaysSince_1970:
                return v * SECONDS_PER_DAY;
            case DateDaysSince_1980:
                return DateTimeVal.dateTimeSecondsSince(0L, 1980) + v * SECONDS_PER_DAY;
            case DateTimeSecondsSince_0:
                return DateTimeVal.dateTimeSecondsSince(0L, 0) + v;
            case DateTimeSecondsSince_1960:
                return DateTimeVal.dateTimeSecondsSince(0L, 1960) + v;
            case DateTimeSecondsSince_1980:
                return DateTimeVal.dateTimeSecondsSince(0L, 1980) + v;
            default:
                return v;
            }
        }
        Object raw = value.getUnderlyingValue();
        switch (value.getDataType()) {
        case DATE:
            return ((Number) raw).doubleValue() * SECONDS_PER_DAY;
        case TIMESTAMP:
        case TIME:
        case INT:
        case REAL:
            return ((Number) raw).doubleValue();
        case STRING:
            String text = ((String) raw).trim();
            try {
                if (text.length() <= 10) {
                    return LocalDate.parse(text).atStartOfDay().toEpochSecond(ZoneOffset.UTC);
                }
                return LocalDateTime.parse(text.replace(' ', 'T')).toEpochSecond(ZoneOffset.UTC);
            } catch (DateTimeParseException e) {
                return Double.NaN;
            }
        default:
            return Double.NaN;
        }
    }
}
