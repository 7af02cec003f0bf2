package com.qualara.ac.output.xmldata.pmml.tree;

import com.qualara.ac.output.xmldata.copyright.Copyright;
import com.qualara.ac.output.xmldata.pmml.common.Array;

import java.util.List;

/**
 * Tests whether a field's value is in (or not in) a set of values.
 */
@Copyright
public class SimpleSetPredicate implements PREDICATE {

    private String field;
    private String booleanOperator;
    private Array array;

    public String getField() {
        return field;
    }

    public void setField(String field) {
        this.field = field;
    }

    /**
     * "isIn" or "isNotIn".
     */
    public String getBooleanOperator() {
        return booleanOperator;
    }

    public void setBooleanOperator(String booleanOperator) {
        this.booleanOperator = booleanOperator;
    }

    /**
     * The values of the set, quotes removed; null without an array.
     */
    public List<String> getArray() {
        return array == null ? null : array.asStringListStripWhitespace();
    }

    public void setArray(Array array) {
        this.array = array;
    }
}
