/*
 * Holds one value with its optional label and reads or writes it as a Value element. The Builder
 * copies both strings into a new instance.
 */
package com.qualara.datamodel;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * A value as text with an optional display label, as listed under missing values and value
 * labels. XML: {@code <Value value=".." displayLabel=".."/>}.
 */
public class PlainValue {
    protected String value;
    protected String displayLabel;

    public PlainValue() {
    }

    public String getValue() {
        return value;
    }

    public String getDisplayLabel() {
        return displayLabel;
    }

    void readXml(XMLStreamReader r, boolean strict) throws XMLStreamException {
        // Both attributes are read while the reader is on the start tag.
        value = XmlSupport.attr(r, "value");
        displayLabel = XmlSupport.attr(r, "displayLabel");
        // In strict mode a missing value attribute is an error, raised with the reader's location
        // before skipElement runs. In lenient mode the value stays null and reading goes on.
        if (strict && value == null)
            throw new XMLStreamException("<Value> needs a value attribute", r.getLocation());
        XmlSupport.skipElement(r);
    }

    void writeXml(XMLStreamWriter w) throws XMLStreamException {
        w.writeStartElement("Value");
        XmlSupport.attr(w, "value", value);
        XmlSupport.attr(w, "displayLabel", displayLabel);
        w.writeEndElement();
    }

    public static class Builder {
        private String value;
        private String displayLabel;

        public Builder setValue(String value) {
            this.value = value;
            return this;
        }

        public Builder setDisplayLabel(String displayLabel) {
            this.displayLabel = displayLabel;
            return this;
        }

        public PlainValue build() {
            PlainValue pv = new PlainValue();
            pv.value = value;
            pv.displayLabel = displayLabel;
            return pv;
        }
    }
}
