/*
 * Holds one value string and its optional display label, offers escaped copies of each for
 * display, and writes both out as a Value element.
 */
package com.qualara.ac.output.xmldata.statxml.datamodel;

import com.qualara.ac.output.xmldata.copyright.Copyright;
import com.qualara.utilities.strings.StringUtils;

import javax.xml.stream.XMLStreamWriter;

@Copyright
public class Value {
    private String value;
    private String displayLabel;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getDisplayLabel() {
        return displayLabel;
    }

    public String getDisplayEscapeValue() {
        // A null value gives an empty string rather than passing null to StringUtils.escapeChars.
        if (value==null)
            return "";
        return StringUtils.escapeChars(value);
    }

    public String getDisplayEscapeLabel() {
        // The label follows the same rule: null becomes an empty string before escaping.
        if (displayLabel==null)
            return "";
        return StringUtils.escapeChars(displayLabel);
    }

    public void setDisplayLabel(String displayLabel) {
        this.displayLabel = displayLabel;
    }

    public void writeValue(XMLStreamWriter xmlwriter) {
        try {
            xmlwriter.writeStartElement("Value");
            XMLHelper.writeIfNotNull(xmlwriter, "value", value);
            XMLHelper.writeIfNotNull(xmlwriter, "displayLabel", displayLabel);
            xmlwriter.writeEndElement();
        } catch (Exception e) {
            // Failures are rethrown unchecked with the original exception as the cause.
            throw new IllegalStateException("Failed to write Value element", e);
        }
    }
}
