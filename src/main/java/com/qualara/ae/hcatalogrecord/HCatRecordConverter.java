package com.qualara.ae.hcatalogrecord;

import com.qualara.ae.hcatalogcommon.HCatRecordProvider;
import com.qualara.datamodel.DataModel;
import com.qualara.datamodel.Storage;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.Record;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Date;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.hive.common.type.HiveChar;
import org.apache.hadoop.hive.common.type.HiveDecimal;
import org.apache.hadoop.hive.common.type.HiveVarchar;
import org.apache.hadoop.hive.serde2.typeinfo.BaseCharTypeInfo;
import org.apache.hive.hcatalog.common.HCatUtil;
import org.apache.hive.hcatalog.data.DefaultHCatRecord;
import org.apache.hive.hcatalog.data.schema.HCatFieldSchema;
import org.apache.hive.hcatalog.data.schema.HCatSchema;

/**
 * Converts records into HCatalog records for a table: each column of the table's schema takes the
 * value of the field of the same name (Hive names ignore case), converted to the column's type;
 * a column no field names, and a missing value, is null.
 */
public class HCatRecordConverter {

    /** The setting holding the table's schema, as HCatUtil serializes it. */
    public static final String HCAT_SCHEMA = "hcatSchema"; //$NON-NLS-1$

    private final HCatRecordContext context;
    private HCatSchema schema = null;
    private int[] positions = null;

    public HCatRecordConverter(HCatRecordContext context) {
        this.context = context;
    }

    /**
     * The Hive column type that holds values of a storage: integers as bigint, reals as double,
     * dates and timestamps as such, anything else as string.
     */
    public static String toHiveType(Storage storage) {
        switch (storage == null ? Storage.UNKNOWN : storage) {
        case INT:
            return "bigint"; //$NON-NLS-1$
        case REAL:
            return "double"; //$NON-NLS-1$
        case DATE:
            return "date"; //$NON-NLS-1$
        case TIMESTAMP:
            return "timestamp"; //$NON-NLS-1$
        default:
            return "string"; //$NON-NLS-1$
        }
    }

    /**
     * @return the record's values in the order of the table's columns
     */
    public HCatRecordProvider createRecord(Record record) {
        if (schema == null) {
            init();
        }
        List<Object> values = new ArrayList<Object>(positions.length);
        for (int i = 0; i < positions.length; i++) {
            DataVal value = positions[i] < 0 ? null : record.getField(positions[i]);
            values.add(value == null || value.isNull() ? null : convert(value, schema.get(i)));
        }
        return new HCatRecordProvider(new DefaultHCatRecord(values));
    }

    /**
     * Reads the schema (set by then in the settings) and finds each column's field.
     */
    private void init() {
        try {
            schema = (HCatSchema) HCatUtil.deserialize(context.getConfiguration().get(HCAT_SCHEMA));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        positions = new int[schema.size()];
        DataModel dataModel = context.getDataModel();
        for (int i = 0; i < positions.length; i++) {
            positions[i] = -1;
            for (int f = 0; dataModel != null && f < dataModel.getFields().getNumberOfFields(); f++) {
                if (dataModel.getFields().getField(f).getName().equalsIgnoreCase(schema.get(i).getName())) {
                    positions[i] = f;
                    break;
                }
            }
        }
    }

    private static Object convert(DataVal value, HCatFieldSchema column) {
        Object raw = value.getUnderlyingValue();
        switch (column.getType()) {
        case BOOLEAN:
            return raw instanceof Number ? ((Number) raw).doubleValue() != 0 : Boolean.valueOf(raw.toString().trim());
        case TINYINT:
            return number(raw).byteValue();
        case SMALLINT:
            return number(raw).shortValue();
        case INT:
            return number(raw).intValue();
        case BIGINT:
            return number(raw).longValue();
        case FLOAT:
            return number(raw).floatValue();
        case DOUBLE:
            return number(raw).doubleValue();
        case DECIMAL:
            return HiveDecimal.create(number(raw));
        case STRING:
            return text(value);
        case CHAR:
            return new HiveChar(text(value), ((BaseCharTypeInfo) column.getTypeInfo()).getLength());
        case VARCHAR:
            return new HiveVarchar(text(value), ((BaseCharTypeInfo) column.getTypeInfo()).getLength());
        case BINARY:
            return text(value).getBytes(StandardCharsets.UTF_8);
        case DATE:
            return Date.valueOf(value.getDataType() == DataVal.DataType.DATE ? LocalDate.ofEpochDay((long) number(raw).doubleValue())
                    : LocalDate.parse(text(value).substring(0, 10)));
        case TIMESTAMP:
            return new Timestamp(Math.round(seconds(value) * 1000));
        default:
            throw new IllegalArgumentException("Column " + column.getName() + " of type " + column.getTypeString() //$NON-NLS-1$ //$NON-NLS-2$
                    + " cannot be written from field values"); //$NON-NLS-1$
        }
    }

    private static BigDecimal number(Object raw) {
        return raw instanceof Number ? new BigDecimal(raw.toString()) : new BigDecimal(raw.toString().trim());
    }

    /**
     * Seconds since 1970-01-01 00:00:00 UTC of a timestamp, a date or a text "yyyy-MM-dd HH:mm:ss".
     */
    private static double seconds(DataVal value) {
        Object raw = value.getUnderlyingValue();
        switch (value.getDataType()) {
        case TIMESTAMP:
            return ((Number) raw).doubleValue();
        case DATE:
            return ((Number) raw).doubleValue() * 86400;
        default:
            LocalDateTime parsed = Timestamp.valueOf(raw.toString().trim()).toLocalDateTime();
            return parsed.toEpochSecond(ZoneOffset.UTC) + parsed.getNano() / 1e9;
        }
    }

    /**
     * The value as text: dates as yyyy-MM-dd, times as HH:mm:ss, timestamps as yyyy-MM-dd HH:mm:ss
     * (UTC), integers without a fraction.
     */
    private static String text(DataVal value) {
        Object raw = value.getUnderlyingValue();
        switch (value.getDataType()) {
        case DATE:
            return LocalDate.ofEpochDay((long) ((Number) raw).doubleValue()).toString();
        case TIME:
            return LocalTime.ofSecondOfDay(((Number) raw).longValue()).format(DateTimeFormatter.ofPattern("HH:mm:ss")); //$NON-NLS-1$
        case TIMESTAMP:
            double seconds = ((Number) raw).doubleValue();
            return LocalDateTime.ofEpochSecond((long) Math.floor(seconds), 0, ZoneOffset.UTC)
                    .format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")); //$NON-NLS-1$
        default:
            return raw.toString();
        }
    }
}
