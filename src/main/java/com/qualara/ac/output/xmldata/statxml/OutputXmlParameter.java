package com.qualara.ac.output.xmldata.statxml;

import com.qualara.ac.output.xmldata.copyright.Copyright;
import com.qualara.ac.output.xmlhelper.annotation.Path;

import java.util.List;

/**
 * A build setting: a single value, a list of values or a structured value, as the program writes
 * them (StatXMLHelper): a value in the element that types it, e.g. {@code <String>NORMAL</String>}
 * or {@code <Real>0.5</Real>}, a list as {@code <List><String>x</String>...</List>}.
 */
@Copyright
public class OutputXmlParameter {
    private String name;
    private String value;
    private List<Value> valueList;
    private StructuredValue structuredValue;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /**
     * The single value, from the element that types it.
     */
    @Path(xpath = "*")
    public void setTypedValue(Value typedValue) {
        this.value = typedValue.getValue();
    }

    public List<Value> getValueList() {
        return valueList;
    }

    @Path(xpath = "List/*")
    public void setValueList(List<Value> valueList) {
        this.valueList = valueList;
    }

    public StructuredValue getStructuredValue() {
        return structuredValue;
    }

    public void setStructuredValue(StructuredValue structuredValue) {
        this.structuredValue = structuredValue;
    }
}
