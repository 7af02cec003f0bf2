package com.qualara.aslafconversions;

import com.qualara.ae.asl.compiler.types.AnyType;
import com.qualara.ae.asl.compiler.types.DateType;
import com.qualara.ae.asl.compiler.types.IntType;
import com.qualara.ae.asl.compiler.types.RealType;
import com.qualara.ae.asl.compiler.types.RecordType;
import com.qualara.ae.asl.compiler.types.StringType;
import com.qualara.ae.asl.compiler.types.TimeType;
import com.qualara.ae.asl.compiler.types.TimestampType;
import com.qualara.ae.asl.compiler.types.Type;
import com.qualara.datamodel.DataModel;
import com.qualara.datamodel.Field;
import com.qualara.datamodel.Fields;
import com.qualara.datamodel.Storage;

import java.util.ArrayList;
import java.util.List;

/**
 * The ASL record type of the records of a data model: one field per data model field, in order,
 * typed by its storage (integer: int, real: real, string: string, date, time, timestamp; unknown:
 * any). Field names are looked up as the data model looks them up (case-insensitively unless the
 * model's fields are case sensitive).
 */
public class DataModelRecordType extends RecordType {
    private final Fields fields;

    public DataModelRecordType(DataModel dataModel) {
        this(dataModel.getFields() == null ? new Fields() : dataModel.getFields());
    }

    private DataModelRecordType(Fields fields) {
        super(fieldTypes(fields));
        this.fields = fields;
    }

    /**
     * The data model's fields (with their user-missing values).
     */
    public Fields getFields() {
        return fields;
    }

    /**
     * The position of the field in the records, or null when the model has no such field.
     */
    public Integer getFieldIndex(String name) {
        return fields.getFieldPos(name);
    }

    @Override
    public FieldType getFieldType(String name) {
        Integer pos = getFieldIndex(name);
        return pos == null ? null : getFieldTypes().get(pos.intValue());
    }

    /**
     * The ASL type of values of the storage.
     */
    public static Type toAslType(Storage storage) {
        if (storage == null)
            return AnyType.get();
        switch (storage) {
            case INT:
                return IntType.get();
            case REAL:
                return RealType.get();
            case STRING:
                return StringType.get();
            case DATE:
                return DateType.get();
            case TIME:
                return TimeType.get();
            case TIMESTAMP:
                return TimestampType.get();
            default:
                return AnyType.get();
        }
    }

    private static List<FieldType> fieldTypes(Fields fields) {
        List<FieldType> types = new ArrayList<FieldType>();
        for (Field f : fields)
            types.add(new FieldType(f.getName(), toAslType(f.getStorage())));
        return types;
    }
}
