package com.qualara.aslafconversions;

import com.qualara.ae.asl.compiler.types.RecordType;
import com.qualara.ae.asl.values.RecordData;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.IntVal;
import com.qualara.datarecord.RealVal;
import com.qualara.datarecord.StringVal;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneOffset;

/**
 * A record of the analytic framework seen as an ASL record: fields are read by name through the
 * data model's record type and converted to ASL values (IntVal: Long, RealVal: Double, StringVal:
 * String, DateVal: LocalDate, TimeVal: LocalTime, TimestampVal: LocalDateTime in UTC); null values
 * are missing (null).
 */
public class AslRecord implements RecordData {
    private static final long SECONDS_PER_DAY = 24L * 60 * 60;

    private final DataModelRecordType type;
    private final com.qualara.datarecord.Record record;

    public AslRecord(DataModelRecordType type, com.qualara.datarecord.Record record) {
        this.type = type;
        this.record = record;
    }

    public RecordType getType() {
        return type;
    }

    /**
     * The framework value of the field, or null when the data model has no such field.
     */
    public DataVal getDataVal(String fieldName) {
        Integer pos = type.getFieldIndex(fieldName);
        return pos == null ? null : record.getField(pos.intValue());
    }

    public Object getValue(String fieldName) {
        return toAslValue(getDataVal(fieldName));
    }

    /**
     * The ASL value of a framework value.
     */
    public static Object toAslValue(DataVal v) {
        if (v == null || v.isNull())
            return null;
        switch (v.getDataType()) {
            case INT:
                return Long.valueOf(((IntVal) v).getVal());
            case REAL:
                return Double.valueOf(((RealVal) v).getVal());
            case STRING:
                return ((StringVal) v).getVal();
            case DATE:
                return LocalDate.ofEpochDay((long) Math.floor(((RealVal) v).getVal()));
            case TIME: {
                double seconds = ((RealVal) v).getVal() % SECONDS_PER_DAY;
                if (seconds < 0)
                    seconds += SECONDS_PER_DAY;
                return LocalTime.ofNanoOfDay(Math.min(Math.round(seconds * 1e9), SECONDS_PER_DAY * 1000000000L - 1));
            }
            case TIMESTAMP: {
                double seconds = ((RealVal) v).getVal();
                long whole = (long) Math.floor(seconds);
                int nanos = (int) Math.min(999999999L, Math.round((seconds - whole) * 1e9));
                return LocalDateTime.ofEpochSecond(whole, nanos, ZoneOffset.UTC);
            }
            default:
                return v.getUnderlyingValue();
        }
    }
}
