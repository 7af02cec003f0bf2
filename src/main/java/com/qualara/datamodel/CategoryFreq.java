/*
 * Holds one category name with its summed frequency weight and copies both to and from a single
 * CategoryFreq element, one for each entry that DiscreteStatistics reads or writes.
 */
package com.qualara.datamodel;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * The summed frequency weight of one category. XML:
 * {@code <CategoryFreq category=".." sumFreqWts=".."/>}.
 */
public class CategoryFreq {
    protected String category;
    protected Double sumFreqWts;

    public CategoryFreq() {
    }

    public String getCategory() {
        return category;
    }

    public Double getSumFreqWts() {
        return sumFreqWts;
    }

    /**
     * Both values come from attributes of the current start element, so they must be read before
     * skipElement moves the reader on and the attributes are no longer available.
     */
    void readXml(XMLStreamReader r, boolean strict) throws XMLStreamException {
        category = XmlSupport.attr(r, "category");
        sumFreqWts = XmlSupport.doubleAttr(r, "sumFreqWts", strict);
        XmlSupport.skipElement(r);
    }

    void writeXml(XMLStreamWriter w) throws XMLStreamException {
        w.writeStartElement("CategoryFreq");
        XmlSupport.attr(w, "category", category);
        XmlSupport.attr(w, "sumFreqWts", sumFreqWts);
        w.writeEndElement();
    }
}
