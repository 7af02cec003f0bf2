/*
 * A named setting whose value can arrive in two ways: setValue stores text directly, while
 * setTypedValue, bound to any child element, keeps that element's trimmed text from Value.
 */
package com.qualara.ac.output.xmldata.statxml;

import com.qualara.ac.output.xmldata.copyright.Copyright;
import com.qualara.ac.output.xmlhelper.annotation.Path;

@Copyright
public class Parameter {
    private String name;
    private String value;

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
     * The value, from the element that types it (see OutputXmlParameter).
     */
    @Path(xpath = "*")
    public void setTypedValue(Value typedValue) {
        // Overwrites any value set before, so whichever setter runs last wins; a null typedValue
        // throws NullPointerException here.
        this.value = typedValue.getValue();
    }
}
