package com.qualara.aslafconversions;

import com.qualara.ae.asl.AslCompilerMessages;
import com.qualara.ae.asl.compiler.FunctionDef;
import com.qualara.ae.asl.compiler.types.BoolType;
import com.qualara.ae.asl.compiler.types.FunctionType;
import com.qualara.ae.asl.compiler.types.StringType;
import com.qualara.ae.asl.exception.CompilerException;
import com.qualara.datamodel.Field;
import com.qualara.datamodel.Fields;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.IntVal;
import com.qualara.datarecord.RealVal;
import com.qualara.datarecord.StringVal;

/**
 * The runtime function isUserMissing(name) of ASL programs over records: whether the named field of
 * the current record holds one of the user-defined missing values its data model field declares
 * (missing range, missing values; for a null value, whether nulls count as missing). The caller
 * sets the current record before each run of the program.
 */
public class IsUserMissing implements FunctionDef {
    public static final FunctionType umType = new FunctionType(StringType.get(), BoolType.get());

    private final Fields fields;
    private volatile AslRecord recordData;

    public IsUserMissing(Fields fields) {
        this.fields = fields;
    }

    /**
     * The record the following calls answer for.
     */
    public void setRecordData(AslRecord recordData) {
        this.recordData = recordData;
    }

    public FunctionType getType() {
        return umType;
    }

    /**
     * @throws CompilerException when the data model has no field of that name
     */
    public Object apply(Object argument) {
        if (argument == null)
            return null;
        String name = (String) argument;
        Field field = fields.getField(name);
        if (field == null) {
            StringBuilder names = new StringBuilder();
            for (Field f : fields)
                names.append(names.length() == 0 ? "" : ", ").append(f.getName());
            throw new CompilerException(AslCompilerMessages.INPUT_FIELD_UNKNOWN, name, names.toString());
        }
        DataVal v = recordData == null ? null : recordData.getDataVal(name);
        if (v == null || v.isNull())
            return Boolean.valueOf(field.isUserMissing((String) null));
        switch (v.getDataType()) {
            case INT:
                return Boolean.valueOf(field.isUserMissing(((IntVal) v).getVal()));
            case STRING:
                return Boolean.valueOf(field.isUserMissing(((StringVal) v).getVal()));
            default:
                return Boolean.valueOf(v instanceof RealVal && field.isUserMissing(((RealVal) v).getVal()));
        }
    }
}
