/*
 * Holds a dataset's field summaries in document order. readXml appends a FieldSummary for each
 * such child through add, and writeXml emits them after a count attribute. Lookup and iteration
 * both go through a read-only view of the same list.
 */
package com.qualara.datamodel.dataSummaries;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * The field summaries of a dataset, in order. XML:
 * {@code <FieldSummaries count="n"><FieldSummary .../>...</FieldSummaries>}.
 */
public class FieldSummaries implements Iterable<FieldSummary> {
    protected List<FieldSummary> fieldSummaries = new ArrayList<FieldSummary>();

    public FieldSummaries() {
    }

    @Override
    public Iterator<FieldSummary> iterator() {
        // The view is unmodifiable, so callers cannot change the list through the iterator; a null
        // list gives an empty iterator.
        return fieldSummaries == null ? Collections.<FieldSummary>emptyList().iterator()
                : Collections.unmodifiableList(fieldSummaries).iterator();
    }

    /**
     * The first summary whose field name equals the given name exactly, or null.
     */
    public FieldSummary getFieldSummary(String fieldName) {
        for (FieldSummary fs : this) {
            // The match is exact and case-sensitive; summaries without a name are passed over, and
            // a null argument finds nothing.
            if (fs.getFieldName() != null && fs.getFieldName().equals(fieldName))
                return fs;
        }
        return null;
    }

    void readXml(XMLStreamReader r) throws XMLStreamException {
        // The count attribute is not read, and the list is not cleared first, so reading into the
        // same object twice keeps the earlier summaries.
        while (SummaryXml.nextTag(r) == XMLStreamConstants.START_ELEMENT) {
            if (r.getLocalName().equals("FieldSummary"))
                add(r);
            else
                SummaryXml.skipElement(r);
        }
    }

    /**
     * Reads the FieldSummary element the reader is on and appends it.
     */
    void add(XMLStreamReader r) throws XMLStreamException {
        if (fieldSummaries == null)
            fieldSummaries = new ArrayList<FieldSummary>();
        FieldSummary fs = new FieldSummary();
        fs.readXml(r);
        fieldSummaries.add(fs);
    }

    void writeXml(XMLStreamWriter w) throws XMLStreamException {
        w.writeStartElement("FieldSummaries");
        w.writeAttribute("count", String.valueOf(fieldSummaries == null ? 0 : fieldSummaries.size()));
        for (FieldSummary fs : this)
            fs.writeXml(w);
        w.writeEndElement();
    }
}
