package com.qualara.datamodel;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * Record counts of the data a model describes: records read (unweighted), their summed frequency
 * weight (weighted), records dropped (and their weight), and records with an invalid weight. XML:
 * {@code <RecordCounts weightedCount=".." unweightedCount=".." droppedCount=".."
 * badWeightCount=".." weightedDroppedCount=".."/>}.
 */
public class RecordCounts implements XmlWritable {
    protected double unweightedCounts;
    protected double weightedCount;
    protected double droppedCount;
    protected double badWeightCount;
    protected double weightedDroppedCount;

    public RecordCounts() {
    }

    public Double getUnweightedCounts() {
        return Double.valueOf(unweightedCounts);
    }

    /**
     * Reads the counts from a RecordCounts element. The reader may stand on that element or
     * before it; it is left on the element's end. Absent or unreadable counts are 0.
     */
    public void read(XMLStreamReader reader) throws XMLStreamException {
        readXml(reader, false);
    }

    void readXml(XMLStreamReader r, boolean strict) throws XMLStreamException {
        while (!(r.isStartElement() && r.getLocalName().equals("RecordCounts")))
            XmlSupport.nextTag(r);
        unweightedCounts = zeroIfNull(XmlSupport.doubleAttr(r, "unweightedCount", strict));
        weightedCount = zeroIfNull(XmlSupport.doubleAttr(r, "weightedCount", strict));
        droppedCount = zeroIfNull(XmlSupport.doubleAttr(r, "droppedCount", strict));
        badWeightCount = zeroIfNull(XmlSupport.doubleAttr(r, "badWeightCount", strict));
        weightedDroppedCount = zeroIfNull(XmlSupport.doubleAttr(r, "weightedDroppedCount", strict));
        while (XmlSupport.nextTag(r) == XMLStreamConstants.START_ELEMENT)
            XmlSupport.unknownElement(r, "RecordCounts", strict);
    }

    private static double zeroIfNull(Double d) {
        return d == null ? 0.0 : d.doubleValue();
    }

    @Override
    public void write(XMLStreamWriter w) throws XMLStreamException {
        w.writeStartElement("RecordCounts");
        XmlSupport.attr(w, "weightedCount", weightedCount);
        XmlSupport.attr(w, "unweightedCount", unweightedCounts);
        XmlSupport.attr(w, "droppedCount", droppedCount);
        XmlSupport.attr(w, "badWeightCount", badWeightCount);
        XmlSupport.attr(w, "weightedDroppedCount", weightedDroppedCount);
        w.writeEndElement();
    }
}
