/*
 * Keeps the ordered categories of a field and reads and writes them as a Values element with Value
 * children. readXml replaces the list with what the element holds, and writeXml emits a count and
 * then each value. The Builder copies the values it collected into a new list.
 */
package com.qualara.datamodel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * The ordered list of valid categories of a field. XML:
 * {@code <Values count="n"><Value value=".." .../>...</Values>}.
 */
public class ValidValues implements Iterable<ValidValue> {
    protected List<ValidValue> validValues = new ArrayList<ValidValue>();

    public ValidValues() {
    }

    /**
     * Iterates the values in order; a null list iterates nothing.
     */
    @Override
    public Iterator<ValidValue> iterator() {
        return validValues == null ? Collections.<ValidValue>emptyList().iterator()
                : Collections.unmodifiableList(validValues).iterator();
    }

    /**
     * Starts a new list rather than appending, so reading twice does not duplicate values. The
     * count attribute is not read; the size comes from the Value children found, and in strict
     * mode any other child is an error.
     */
    void readXml(XMLStreamReader r, boolean strict) throws XMLStreamException {
        validValues = new ArrayList<ValidValue>();
        while (XmlSupport.nextTag(r) == XMLStreamConstants.START_ELEMENT) {
            if (r.getLocalName().equals("Value")) {
                ValidValue vv = new ValidValue();
                vv.readXml(r, strict);
                validValues.add(vv);
            } else {
                XmlSupport.unknownElement(r, "Values", strict);
            }
        }
    }

    void writeXml(XMLStreamWriter w) throws XMLStreamException {
        w.writeStartElement("Values");
        // count comes from the list size, for example 3 for three values, so it always matches the
        // children written.
        w.writeAttribute("count", String.valueOf(validValues == null ? 0 : validValues.size()));
        for (ValidValue vv : this)
            vv.writeXml(w);
        w.writeEndElement();
    }

    public static class Builder {
        private final List<ValidValue> validValues = new ArrayList<ValidValue>();

        public Builder addValidValue(ValidValue validValue) {
            validValues.add(validValue);
            return this;
        }

        public ValidValues build() {
            ValidValues vvs = new ValidValues();
            // The copy means that adding to the Builder after build leaves the built ValidValues
            // unchanged.
            vvs.validValues = new ArrayList<ValidValue>(validValues);
            return vvs;
        }
    }
}
