/*
 * Keeps an ordered list of PlainValue entries, read from and written to a wrapper element whose
 * children are Value elements. Callers see the list only through iterator and size, and both treat
 * a null list as empty. The Builder collects entries and gives each built instance its own copy of
 * the list.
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
 * An ordered list of plain values. XML: {@code <Values count="n"><Value .../>...</Values>}.
 */
public class PlainValues implements Iterable<PlainValue> {
    protected List<PlainValue> plainValues = new ArrayList<PlainValue>();

    public PlainValues() {
    }

    /**
     * Iterates the values in order; a null list iterates nothing.
     */
    @Override
    public Iterator<PlainValue> iterator() {
        // The unmodifiable view makes remove through this iterator throw
        // UnsupportedOperationException, so iteration cannot change the list.
        return plainValues == null ? Collections.<PlainValue>emptyList().iterator()
                : Collections.unmodifiableList(plainValues).iterator();
    }

    int size() {
        return plainValues == null ? 0 : plainValues.size();
    }

    /**
     * Reads the Value children of the element the reader is on (a Values element).
     */
    void readXml(XMLStreamReader r, boolean strict) throws XMLStreamException {
        // The wrapper's name is taken before nextTag moves the reader, so unknown children are
        // reported against the actual parent. The fresh list drops any entries from before.
        String parent = r.getLocalName();
        plainValues = new ArrayList<PlainValue>();
        while (XmlSupport.nextTag(r) == XMLStreamConstants.START_ELEMENT) {
            if (r.getLocalName().equals("Value")) {
                PlainValue pv = new PlainValue();
                pv.readXml(r, strict);
                plainValues.add(pv);
            } else {
                XmlSupport.unknownElement(r, parent, strict);
            }
        }
    }

    void writeXml(XMLStreamWriter w) throws XMLStreamException {
        w.writeStartElement("Values");
        // The count attribute is size() at write time, so three entries give count="3". readXml
        // does not read it back but rebuilds the list from the Value children.
        w.writeAttribute("count", String.valueOf(size()));
        for (PlainValue pv : this)
            pv.writeXml(w);
        w.writeEndElement();
    }

    public static class Builder {
        private final List<PlainValue> plainValues = new ArrayList<PlainValue>();

        public Builder addPlainValue(PlainValue plainValue) {
            plainValues.add(plainValue);
            return this;
        }

        public PlainValues build() {
            PlainValues pvs = new PlainValues();
            // Copying the list keeps later addPlainValue calls out of instances already built. The
            // entries themselves are shared.
            pvs.plainValues = new ArrayList<PlainValue>(plainValues);
            return pvs;
        }
    }
}
