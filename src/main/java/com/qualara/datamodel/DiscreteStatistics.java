/*
 * Keeps the CategoryFreq entries in document order: reading fills the list from the child
 * elements, and writing emits them again in the same order through the read-only iterator.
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
 * Category frequencies of a categorical field, in category order. XML:
 * {@code <DiscreteStatistics><CategoryFreq category=".." sumFreqWts=".."/>...</DiscreteStatistics>}.
 */
public class DiscreteStatistics implements Iterable<CategoryFreq> {
    protected List<CategoryFreq> categoryFreqs = new ArrayList<CategoryFreq>();

    public DiscreteStatistics() {
    }

    @Override
    public Iterator<CategoryFreq> iterator() {
        return categoryFreqs == null ? Collections.<CategoryFreq>emptyList().iterator()
                : Collections.unmodifiableList(categoryFreqs).iterator();
    }

    void readXml(XMLStreamReader r, boolean strict) throws XMLStreamException {
        // A new list replaces the earlier entries, so reading twice does not append to them.
        categoryFreqs = new ArrayList<CategoryFreq>();
        // The loop stops at the first end tag, DiscreteStatistics' own, so each child's reader
        // must leave it on that child's closing tag.
        while (XmlSupport.nextTag(r) == XMLStreamConstants.START_ELEMENT) {
            if (r.getLocalName().equals("CategoryFreq")) {
                CategoryFreq cf = new CategoryFreq();
                cf.readXml(r, strict);
                categoryFreqs.add(cf);
            } else {
                XmlSupport.unknownElement(r, "DiscreteStatistics", strict);
            }
        }
    }

    void writeXml(XMLStreamWriter w) throws XMLStreamException {
        w.writeStartElement("DiscreteStatistics");
        // Goes through iterator(), so a null list writes an empty element.
        for (CategoryFreq cf : this)
            cf.writeXml(w);
        w.writeEndElement();
    }
}
