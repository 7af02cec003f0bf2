package com.qualara.datamodel.dataSummaries;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * One category of the distribution of a categorical field: its value, how often it occurs and
 * which fraction of the distribution that is (0.25 for a quarter). XML:
 * {@code <Category value=".." count=".." percentage=".."/>}.
 */
public class Category {
    protected String value;
    protected double count;
    protected Double percentage;

    public Category() {
    }

    void readXml(XMLStreamReader r) throws XMLStreamException {
        value = SummaryXml.attr(r, "value");
        Double c = SummaryXml.doubleAttr(r, "count");
        count = c == null ? 0.0 : c.doubleValue();
        percentage = SummaryXml.doubleAttr(r, "percentage");
        SummaryXml.skipElement(r);
    }

    /**
     * Writes the category; without an explicit percentage the fraction count/total is written,
     * total being the summed count of all categories of the distribution (0 when that is 0).
     */
    void writeXml(XMLStreamWriter w, double total) throws XMLStreamException {
        w.writeStartElement("Category");
        SummaryXml.attr(w, "value", value);
        SummaryXml.attr(w, "count", Double.valueOf(count));
        Double p = percentage;
        if (p == null)
            p = Double.valueOf(total > 0 ? count / total : 0.0);
        SummaryXml.attr(w, "percentage", p);
        w.writeEndElement();
    }
}
