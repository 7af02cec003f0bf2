/*
 * Reads a Percentiles element into a list of Percentile entries in document order and writes it
 * back, skipping unknown children.
 */
package com.qualara.datamodel.dataSummaries;

import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * Percentiles of a continuous field, in the order given. XML:
 * {@code <Percentiles><Percentile .../>...</Percentiles>}.
 */
public class Percentiles {
    protected List<Percentile> percentiles = new ArrayList<Percentile>();

    public Percentiles() {
    }

    void readXml(XMLStreamReader r) throws XMLStreamException {
        // Starting from a fresh list means a second read replaces the entries instead of adding to
        // them; an element with no Percentile children leaves an empty list.
        percentiles = new ArrayList<Percentile>();
        while (SummaryXml.nextTag(r) == XMLStreamConstants.START_ELEMENT) {
            if (r.getLocalName().equals("Percentile")) {
                Percentile p = new Percentile();
                p.readXml(r);
                percentiles.add(p);
            } else {
                SummaryXml.skipElement(r);
            }
        }
    }

    void writeXml(XMLStreamWriter w) throws XMLStreamException {
        w.writeStartElement("Percentiles");
        // An empty or null list still writes an empty Percentiles element.
        if (percentiles != null) {
            for (Percentile p : percentiles)
                p.writeXml(w);
        }
        w.writeEndElement();
    }
}
