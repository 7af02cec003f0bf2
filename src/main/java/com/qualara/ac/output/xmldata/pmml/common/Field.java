/*
 * Bean for the name, display name, optype, data type and listed Value elements that a PMML
 * DataField and DerivedField share, with two helpers that read the values. getValues copies the
 * text of each Value into a new list, and getValueObject returns the first Value whose text
 * matches.
 */
package com.qualara.ac.output.xmldata.pmml.common;

import com.qualara.ac.output.xmldata.copyright.Copyright;
import com.qualara.ac.output.xmldata.pmml.dictionary.Value;
import com.qualara.ac.output.xmldata.pmml.type.Optype_Type;
import com.qualara.ac.output.xmlhelper.annotation.Path;

import java.util.ArrayList;
import java.util.List;

/**
 * What a DataField and a DerivedField share: the name, labels, types and values of a field.
 */
@Copyright
public class Field {
    private String name;
    private String displayName;
    private Optype_Type optype;
    private DataType dataType;
    private List<Value> valueList;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public Optype_Type getOptype() {
        return optype;
    }

    public void setOptype(Optype_Type optype) {
        this.optype = optype;
    }

    public DataType getDataType() {
        return dataType;
    }

    public void setDataType(DataType dataType) {
        this.dataType = dataType;
    }

    public List<Value> getValueList() {
        return valueList;
    }

    @Path(xpath = "Value")
    public void setValueList(List<Value> valueList) {
        this.valueList = valueList;
    }

    /**
     * The values as written, in order; empty when the field lists none.
     */
    public List<Object> getValues() {
        // A new list is built on every call, so a caller may change it without touching valueList;
        // when valueList is null the result is empty, not null.
        List<Object> values = new ArrayList<Object>();
        if (valueList != null) {
            for (Value value : valueList) {
                // A Value whose text is null adds a null entry, so positions stay aligned with
                // valueList.
                values.add(value.getValue());
            }
        }
        return values;
    }

    /**
     * The listed value whose text is value, or null.
     */
    public Value getValueObject(String value) {
        if (valueList != null) {
            for (Value v : valueList) {
                // The null check skips Values without text, so a null argument never matches and
                // null is returned; of two Values with the same text, the first listed wins.
                if (v.getValue() != null && v.getValue().equals(value))
                    return v;
            }
        }
        return null;
    }
}
