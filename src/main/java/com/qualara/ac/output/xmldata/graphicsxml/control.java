/*
 * Bean for a graphics XML control, holding a name and a value string, both null until their
 * setters run.
 */
package com.qualara.ac.output.xmldata.graphicsxml;

import com.qualara.ac.output.xmldata.copyright.Copyright;

@Copyright
public class control {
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
}
