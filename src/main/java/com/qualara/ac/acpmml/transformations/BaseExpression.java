package com.qualara.ac.acpmml.transformations;

import com.qualara.ac.acmetadata.Variable;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.Record;

/**
 * Base for expressions that read the value of another field: the value of a derived field is
 * computed from its own expression, the value of a data field is read at its value index.
 */
public abstract class BaseExpression implements Expression {

    /**
     * Reads the value of a field from a record.
     * 
     * @param var the field, a data field or a derived field
     * @param record the record
     * @return the value, or null when the field has no position in the record
     */
    protected static DataVal fieldValue(Variable var, Record record) {
        if (var == null || record == null) {
            return null;
        }
        int index = var.getValueIndex();
        if (index >= 0 && index < record.getNumFields()) {
            return record.getField(index);
        }
        if (var instanceof TransformVar) {
            // A derived field that is not (yet) placed in the record is computed on the spot.
            return ((TransformVar) var).getValue(record);
        }
        return null;
    }
}
