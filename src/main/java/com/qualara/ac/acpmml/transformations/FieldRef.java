package com.qualara.ac.acpmml.transformations;

import com.qualara.ac.acmetadata.Variable;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.Record;

/**
 * The PMML FieldRef expression: the value of another field, with mapMissingTo substituted when
 * that value is missing.
 */
public class FieldRef extends BaseExpression implements Expression {

    private final Variable var;
    private DataVal mapMissingTo;

    /**
     * @param var the referenced field
     */
    public FieldRef(Variable var) {
        this.var = var;
    }

    /**
     * @param var the referenced field
     * @param mapMissingTo the value used when the field is missing, or null
     */
    public FieldRef(Variable var, DataVal mapMissingTo) {
        this.var = var;
        this.mapMissingTo = mapMissingTo;
    }

    /**
     * @return the referenced field
     */
    public Variable getVar() {
        return var;
    }

    public DataVal getMapMissingTo() {
        return mapMissingTo;
    }

    public void setMapMissingTo(DataVal mapMissingTo) {
        this.mapMissingTo = mapMissingTo;
    }

    @Override
    public DataVal getValue(Record record) {
        return getValue(fieldValue(var, record));
    }

    /**
     * Applies mapMissingTo to an already read value of the referenced field.
     * 
     * @param value the field value, possibly null
     * @return the value, or mapMissingTo when the value is missing
     */
    public DataVal getValue(DataVal value) {
        if (value == null || value.isNull() || isMissingReal(value)) {
            return mapMissingTo;
        }
        return value;
    }

    private static boolean isMissingReal(DataVal value) {
        return value.getDataType() == DataVal.DataType.REAL
                && Double.isNaN(((Number) value.getUnderlyingValue()).doubleValue());
    }

    @Override
    public ExpressionType getType() {
        return ExpressionType.FieldRef;
    }

    @Override
    public String toString() {
        return "FieldRef [field=" + (var != null ? var.getName() : null) + ", mapMissingTo=" + mapMissingTo + "]";
    }
}
