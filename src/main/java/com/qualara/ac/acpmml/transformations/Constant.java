package com.qualara.ac.acpmml.transformations;

import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.Record;

/**
 * The PMML Constant expression: the same value for every record.
 */
public class Constant implements Expression {

    private final DataVal value;

    /**
     * @param value the constant value, null for a missing constant
     */
    public Constant(DataVal value) {
        this.value = value;
    }

    @Override
    public DataVal getValue(Record record) {
        return value;
    }

    @Override
    public ExpressionType getType() {
        return ExpressionType.Constant;
    }

    @Override
    public String toString() {
        return "Constant [value=" + value + "]";
    }
}
