/*
 * A PREDICATE describing a comparison of one named field with a value through an Operator. The
 * value is kept as raw text whatever the field's type, every setter stores its argument as given,
 * and nothing here evaluates the comparison.
 */
package com.qualara.ac.output.xmldata.pmml.tree;

import com.qualara.ac.output.xmldata.copyright.Copyright;

@Copyright
public class SimplePredicate implements PREDICATE {
    private String field;
    private Operator operator;
    private String value;

    public String getField() {
        return field;
    }

    public void setField(String field) {
        this.field = field;
    }

    public Operator getOperator() {
        return operator;
    }

    public void setOperator(Operator operator) {
        this.operator = operator;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
