package com.qualara.ac.output.xmldata.statxml;

import com.qualara.ac.output.xmldata.copyright.Copyright;
import com.qualara.ac.output.xmlhelper.annotation.Path;

@Copyright
public class Value {
    private String value;

    public String getValue() {
        return value;
    }

    /**
     * The element's text; the parser hands it on with the indentation before the element, which
     * is left off.
     */
    @Path(xpath = "text()")
    public void setValue(String value) {
        this.value = value.trim();
    }
}
