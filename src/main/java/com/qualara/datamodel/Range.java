/*
 * Holds an interval's two bounds and reads or writes them as attributes of a Range element. The
 * Builder copies them into a new instance.
 */
package com.qualara.datamodel;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * A closed interval of numeric values; a null bound means the interval is open to that side.
 * XML: {@code <Range minValue=".." maxValue=".."/>}.
 */
public class Range {
    protected Double minValue;
    protected Double maxValue;

    public Range() {
    }

    public Double getMinValue() {
        return minValue;
    }

    public Double getMaxValue() {
        return maxValue;
    }

    void readXml(XMLStreamReader r, boolean strict) throws XMLStreamException {
        // Both bounds are read while the reader is on the Range start tag, before skipElement is
        // called, with the strict flag passed to each number parser.
        minValue = XmlSupport.doubleAttr(r, "minValue", strict);
        maxValue = XmlSupport.doubleAttr(r, "maxValue", strict);
        XmlSupport.skipElement(r);
    }

    void writeXml(XMLStreamWriter w) throws XMLStreamException {
        w.writeStartElement("Range");
        XmlSupport.attr(w, "minValue", minValue);
        XmlSupport.attr(w, "maxValue", maxValue);
        w.writeEndElement();
    }

    public static class Builder {
        private Double minValue;
        private Double maxValue;

        public Builder setMinValue(Double minValue) {
            this.minValue = minValue;
            return this;
        }

        public Builder setMaxValue(Double maxValue) {
            this.maxValue = maxValue;
            return this;
        }

        public Range build() {
            // The bounds are taken as given, so a min above the max, such as 5 and 2, is built
            // unchanged.
            Range range = new Range();
            range.minValue = minValue;
            range.maxValue = maxValue;
            return range;
        }
    }
}
