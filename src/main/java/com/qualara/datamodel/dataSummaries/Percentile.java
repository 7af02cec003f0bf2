package com.qualara.datamodel.dataSummaries;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * One percentile: rank is the fraction of the distribution below (0.5 for the median), score the
 * value there. XML: {@code <Percentile rank="0.5" score=".."/>}.
 */
public class Percentile {
    protected Double rank;
    protected Double score;

    public Percentile() {
    }

    void readXml(XMLStreamReader r) throws XMLStreamException {
        rank = SummaryXml.doubleAttr(r, "rank");
        score = SummaryXml.doubleAttr(r, "score");
        SummaryXml.skipElement(r);
    }

    void writeXml(XMLStreamWriter w) throws XMLStreamException {
        w.writeStartElement("Percentile");
        SummaryXml.attr(w, "rank", rank);
        SummaryXml.attr(w, "score", score);
        w.writeEndElement();
    }
}
