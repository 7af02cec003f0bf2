/*
 * Holds display labels of values as a PlainValues list and reads and writes them as a ValueLabels
 * element. readXml accepts a nested Values element as well as Value elements placed directly
 * inside. When a list exists, writeXml always writes it as a nested Values element.
 */
package com.qualara.datamodel;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * Display labels of values. XML: {@code <ValueLabels><Values><Value value=".." displayLabel=".."/>
 * ...</Values></ValueLabels>}.
 */
public class ValueLabels {
    protected PlainValues plainValues;

    public ValueLabels() {
    }

    public PlainValues getPlainValues() {
        return plainValues;
    }

    void readXml(XMLStreamReader r, boolean strict) throws XMLStreamException {
        while (XmlSupport.nextTag(r) == XMLStreamConstants.START_ELEMENT) {
            if (r.getLocalName().equals("Values")) {
                // Each Values element replaces any list gathered so far, including loose Value
                // elements read before it. For example, two loose Value elements followed by a
                // Values element keep only what that Values element holds.
                plainValues = new PlainValues();
                plainValues.readXml(r, strict);
            } else if (r.getLocalName().equals("Value")) {
                // Forgiving: Value elements directly inside ValueLabels.
                if (plainValues == null)
                    plainValues = new PlainValues();
                PlainValue pv = new PlainValue();
                pv.readXml(r, strict);
                plainValues.plainValues.add(pv);
            } else {
                XmlSupport.unknownElement(r, "ValueLabels", strict);
            }
        }
    }

    void writeXml(XMLStreamWriter w) throws XMLStreamException {
        w.writeStartElement("ValueLabels");
        // Without a list, an empty ValueLabels element is written.
        if (plainValues != null)
            plainValues.writeXml(w);
        w.writeEndElement();
    }

    public static class Builder {
        private PlainValues plainValues;

        public Builder setPlainValues(PlainValues plainValues) {
            this.plainValues = plainValues;
            return this;
        }

        public ValueLabels build() {
            ValueLabels vl = new ValueLabels();
            vl.plainValues = plainValues;
            return vl;
        }
    }
}
