package com.qualara.datamodel.dataSummaries;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * One bin of the distribution of a continuous field: how many values fall in it, its bounds, and
 * the mean and variance of those values. XML: {@code <Cluster count=".." lower=".." upper=".."
 * mean=".." variance=".."/>}.
 */
public class Cluster {
    protected double count;
    protected Double lower;
    protected Double upper;
    protected Double mean;
    protected Double variance;

    public Cluster() {
    }

    void readXml(XMLStreamReader r) throws XMLStreamException {
        Double c = SummaryXml.doubleAttr(r, "count");
        count = c == null ? 0.0 : c.doubleValue();
        lower = SummaryXml.doubleAttr(r, "lower");
        upper = SummaryXml.doubleAttr(r, "upper");
        mean = SummaryXml.doubleAttr(r, "mean");
        variance = SummaryXml.doubleAttr(r, "variance");
        SummaryXml.skipElement(r);
    }

    void writeXml(XMLStreamWriter w) throws XMLStreamException {
        w.writeStartElement("Cluster");
        SummaryXml.attr(w, "count", Double.valueOf(count));
        SummaryXml.attr(w, "lower", lower);
        SummaryXml.attr(w, "upper", upper);
        SummaryXml.attr(w, "mean", mean);
        SummaryXml.attr(w, "variance", variance);
        w.writeEndElement();
    }
}
