package com.qualara.ae.sparkmlshell.missingvalues.func;

import com.qualara.ae.sparkmlshell.missingvalues.DeleteHandler;
import com.qualara.datamodel.Field;
import com.qualara.datamodel.MissingValues;
import com.qualara.datamodel.PlainValue;
import com.qualara.datamodel.Range;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.Record;
import com.qualara.mapreduce.Binary;

import org.apache.spark.api.java.function.Function;

import scala.Tuple2;

/**
 * Keeps the records that have a value in each of the fields at index: neither a null value nor
 * one of the field's missing values or in its missing range (fields[i] null: the field declares
 * none).
 */
public class MissingValueRecordFilter implements Function<Tuple2<Binary, Binary>, Boolean> {

    private static final long serialVersionUID = 1L;

    private final DeleteHandler.SerializableField[] fields;
    private final int[] index;
    private transient Field[] resolved;

    public MissingValueRecordFilter(DeleteHandler.SerializableField[] fields, int[] index) {
        this.fields = fields;
        this.index = index;
    }

    @Override
    public Boolean call(Tuple2<Binary, Binary> pair) {
        if (resolved == null) {
            resolved = new Field[fields.length];
            for (int i = 0; i < fields.length; i++)
                resolved[i] = fields[i] == null ? null : fields[i].toField();
        }
        Record record = (Record) pair._2();
        for (int i = 0; i < index.length; i++) {
            DataVal v = record.getField(index[i]);
            if (v == null || v.isNull())
                return false;
            if (resolved[i] != null && isMissing(v, resolved[i].getBaseFieldContent().getMissingValues()))
                return false;
        }
        return true;
    }

    /**
     * Whether v is one of the missing values (by text) or in the missing range (numbers).
     */
    private static boolean isMissing(DataVal v, MissingValues missing) {
        Object value = v.getUnderlyingValue();
        if (missing.getPlainValues() != null)
            for (PlainValue p : missing.getPlainValues()) {
                if (p.getValue().equals(String.valueOf(value)))
                    return true;
                if (value instanceof Number) {
                    try {
                        if (Double.parseDouble(p.getValue()) == ((Number) value).doubleValue())
                            return true;
                    } catch (NumberFormatException e) {
                        // a text missing value
                    }
                }
            }
        Range range = missing.getRange();
        if (range != null && value instanceof Number) {
            double d = ((Number) value).doubleValue();
            return (range.getMinValue() == null || d >= range.getMinValue()) && (range.getMaxValue() == null || d <= range.getMaxValue());
        }
        return false;
    }
}
