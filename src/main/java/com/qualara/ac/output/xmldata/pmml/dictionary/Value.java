/*
 * One PMML Value: its text, an optional display text and a property string; as a DiscretizedValue
 * it can stand where an Interval may. Field.getValueObject matches on value alone.
 */
package com.qualara.ac.output.xmldata.pmml.dictionary;

import com.qualara.ac.output.xmldata.copyright.Copyright;

@Copyright
public class Value implements DiscretizedValue {
    private String value;
    private String displayValue;
    private String property;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getDisplayValue() {
        return displayValue;
    }

    public void setDisplayValue(String displayValue) {
        this.displayValue = displayValue;
    }

    public String getProperty() {
        return property;
    }

    public void setProperty(String property) {
        this.property = property;
    }
}
