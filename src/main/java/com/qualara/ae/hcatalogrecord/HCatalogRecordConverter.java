package com.qualara.ae.hcatalogrecord;

import com.qualara.ae.hcatalogcommon.HCatalogRecord;
import com.qualara.datamodel.DataModel;
import com.qualara.datamodel.Field;
import com.qualara.datamodel.Fields;
import com.qualara.datamodel.Role;
import com.qualara.datamodel.Storage;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.DateVal;
import com.qualara.datarecord.IntVal;
import com.qualara.datarecord.RealVal;
import com.qualara.datarecord.Record;
import com.qualara.datarecord.StringVal;
import com.qualara.datarecord.TimestampVal;

import java.nio.charset.StandardCharsets;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.List;

import org.apache.hadoop.hive.common.type.HiveDecimal;
import org.apache.hive.hcatalog.data.schema.HCatFieldSchema;

/**
 * Converts records read from an HCatalog table into records of the data model the table's schema
 * gives: one field per column, in column order, its storage following the column's type (integer
 * and boolean types: integer; float, double and decimal: real; date; timestamp; any other type:
 * string). A field of the given data model with the column's name (ignoring case) and that
 * storage is taken as it is, so its measure, role and labels stay.
 */
public class HCatalogRecordConverter {

    private final DataModel dataModel;
    private final Storage[] storages;

    public HCatalogRecordConverter(HCatalogRecordContext context) {
        List<HCatFieldSchema> columns = context.getHCatSchema().getHCatSchema().getFields();
        DataModel given = context.getDataModel();
        storages = new Storage[columns.size()];
        Fields.Builder fields = new Fields.Builder();
        for (int i = 0; i < storages.length; i++) {
            storages[i] = toStorage(columns.get(i).getType());
            Field field = null;
            for (int f = 0; given != null && f < given.getFields().getNumberOfFields(); f++) {
                Field candidate = given.getFields().getField(f);
                if (candidate.getName().equalsIgnoreCase(columns.get(i).getName()) && candidate.getStorage() == storages[i]) {
                    field = candidate;
                    break;
                }
            }
            fields.addField(field != null ? field : new Field(columns.get(i).getName(), null, storages[i], Role.INPUT));
        }
        dataModel = new DataModel(fields.build());
    }

    /**
     * The storage of the field a column of the type becomes.
     */
    public static Storage toStorage(HCatFieldSchema.Type type) {
        switch (type) {
        case BOOLEAN:
        case TINYINT:
        case SMALLINT:
        case INT:
        case BIGINT:
            return Storage.INT;
        case FLOAT:
        case DOUBLE:
        case DECIMAL:
            return Storage.REAL;
        case DATE:
            return Storage.DATE;
        case TIMESTAMP:
            return Storage.TIMESTAMP;
        default:
            return Storage.STRING;
        }
    }

    public DataModel getDataModel() {
        return dataModel;
    }

    public Record createRecord(HCatalogRecord record) {
        final DataVal[] values = new DataVal[storages.length];
        for (int i = 0; i < values.length; i++) {
            values[i] = convert(i < record.size() ? record.get(i) : null, storages[i]);
        }
        return new Record() {
            @Override
            public DataVal getField(int index) {
                return values[index];
            }

            @Override
            public int getNumFields() {
                return values.length;
            }
        };
    }

    private static DataVal convert(Object value, Storage storage) {
        switch (storage) {
        case INT:
            if (value == null) {
                return IntVal.makeNull();
            }
            return new IntVal(value instanceof Boolean ? ((Boolean) value ? 1 : 0) : ((Number) value).longValue());
        case REAL:
            if (value == null) {
                return RealVal.makeNull();
            }
            return new RealVal(value instanceof HiveDecimal ? ((HiveDecimal) value).doubleValue() : ((Number) value).doubleValue());
        case DATE:
            return value == null ? DateVal.makeNull() : new DateVal(((Date) value).toLocalDate().toEpochDay());
        case TIMESTAMP:
            return value == null ? TimestampVal.makeNull() : new TimestampVal(((Timestamp) value).getTime() / 1000.0);
        default:
            if (value == null) {
                return StringVal.makeNull();
            }
            return new StringVal(value instanceof byte[] ? new String((byte[]) value, StandardCharsets.UTF_8) : value.toString());
        }
    }
}
