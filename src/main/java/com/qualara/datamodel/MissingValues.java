/*
 * Holds a field's missing-value settings and converts them to and from XML. readXml takes the two
 * flags from the start tag. It then gathers a Range child and plain values, which may arrive
 * wrapped in a Values element or as loose Value children. writeXml writes the range first and then
 * any plain values inside one Values wrapper. The Builder copies its four settings into a new
 * instance.
 */
package com.qualara.datamodel;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * User-defined missing values of a field: a range of missing values, a list of plain missing
 * values, and whether nulls and blank strings count as missing. XML:
 * {@code <MissingValues treatNullAsMissing=".." treatWhitespaceAsMissing=".."><Range .../>
 * <Values><Value value=".."/></Values></MissingValues>}.
 */
public class MissingValues {
    protected Range range;
    protected PlainValues plainValues;
    protected Boolean treatNullAsMissing;
    protected Boolean treatWhitespaceAsMissing;

    public MissingValues() {
    }

    public Range getRange() {
        return range;
    }

    public PlainValues getPlainValues() {
        return plainValues;
    }

    void readXml(XMLStreamReader r, boolean strict) throws XMLStreamException {
        // Both flags are read first, while the reader is still on the MissingValues start tag and
        // its attributes are available.
        treatNullAsMissing = XmlSupport.boolAttr(r, "treatNullAsMissing", strict);
        treatWhitespaceAsMissing = XmlSupport.boolAttr(r, "treatWhitespaceAsMissing", strict);
        while (XmlSupport.nextTag(r) == XMLStreamConstants.START_ELEMENT) {
            String tag = r.getLocalName();
            // A second Range child replaces the first.
            if (tag.equals("Range")) {
                range = new Range();
                range.readXml(r, strict);
            } else if (tag.equals("Values")) {
                plainValues = new PlainValues();
                plainValues.readXml(r, strict);
            } else if (tag.equals("Value")) {
                if (plainValues == null)
                    plainValues = new PlainValues();
                PlainValue pv = new PlainValue();
                pv.readXml(r, strict);
                plainValues.plainValues.add(pv);
            } else {
                XmlSupport.unknownElement(r, "MissingValues", strict);
            }
        }
    }

    /**
     * Loose Value children read earlier come back out wrapped in a Values element with a count,
     * after the range.
     */
    void writeXml(XMLStreamWriter w) throws XMLStreamException {
        w.writeStartElement("MissingValues");
        XmlSupport.attr(w, "treatNullAsMissing", treatNullAsMissing);
        XmlSupport.attr(w, "treatWhitespaceAsMissing", treatWhitespaceAsMissing);
        if (range != null)
            range.writeXml(w);
        if (plainValues != null)
            plainValues.writeXml(w);
        w.writeEndElement();
    }

    public static class Builder {
        private Range range;
        private PlainValues plainValues;
        private Boolean treatNullAsMissing;
        private Boolean treatWhitespaceAsMissing;

        public Builder setRange(Range range) {
            this.range = range;
            return this;
        }

        public Builder setPlainValues(PlainValues plainValues) {
            this.plainValues = plainValues;
            return this;
        }

        public Builder setTreatNullAsMissing(Boolean treatNullAsMissing) {
            this.treatNullAsMissing = treatNullAsMissing;
            return this;
        }

        public Builder setTreatWhitespaceAsMissing(Boolean treatWhitespaceAsMissing) {
            this.treatWhitespaceAsMissing = treatWhitespaceAsMissing;
            return this;
        }

        /**
         * The range and plain-value objects are shared with the builder, not copied.
         */
        public MissingValues build() {
            MissingValues mv = new MissingValues();
            mv.range = range;
            mv.plainValues = plainValues;
            mv.treatNullAsMissing = treatNullAsMissing;
            mv.treatWhitespaceAsMissing = treatWhitespaceAsMissing;
            return mv;
        }
    }
}
