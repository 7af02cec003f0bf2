package com.qualara.ac.acpmml.transformations;

import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.Record;

/**
 * A PMML expression (the content of a DerivedField): computes one value from a record.
 */
public interface Expression {

    /**
     * Evaluates the expression on a record. Fields are read through the value index of the
     * variables the expression refers to.
     * 
     * @param record the record
     * @return the value, or null when it cannot be computed
     */
    DataVal getValue(Record record);

    /**
     * @return the kind of this expression
     */
    ExpressionType getType();
}
