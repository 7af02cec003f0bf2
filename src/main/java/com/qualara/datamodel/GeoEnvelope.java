/*
 * Holds the four corner coordinates of a bounding box and reads or writes them as attributes of a
 * single GeoEnvelope element. The Builder fills a fresh instance in build.
 */
package com.qualara.datamodel;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * Bounding box of the geometries of a geospatial field. XML: {@code <GeoEnvelope leftUpperX=".."
 * leftUpperY=".." rightLowerX=".." rightLowerY=".."/>}.
 */
public class GeoEnvelope {
    protected Double leftUpperX;
    protected Double leftUpperY;
    protected Double rightLowerX;
    protected Double rightLowerY;

    public GeoEnvelope() {
    }

    /**
     * Called by the parent reader with the reader on the GeoEnvelope start tag. The four
     * coordinates are read there, while StAX still exposes attributes, and skipElement is called
     * only after all of them. The strict flag goes to each number parser.
     */
    void readXml(XMLStreamReader r, boolean strict) throws XMLStreamException {
        leftUpperX = XmlSupport.doubleAttr(r, "leftUpperX", strict);
        leftUpperY = XmlSupport.doubleAttr(r, "leftUpperY", strict);
        rightLowerX = XmlSupport.doubleAttr(r, "rightLowerX", strict);
        rightLowerY = XmlSupport.doubleAttr(r, "rightLowerY", strict);
        XmlSupport.skipElement(r);
    }

    void writeXml(XMLStreamWriter w) throws XMLStreamException {
        // Writes one element with no children, with the attributes in the order left-upper X and
        // Y, then right-lower X and Y.
        w.writeStartElement("GeoEnvelope");
        XmlSupport.attr(w, "leftUpperX", leftUpperX);
        XmlSupport.attr(w, "leftUpperY", leftUpperY);
        XmlSupport.attr(w, "rightLowerX", rightLowerX);
        XmlSupport.attr(w, "rightLowerY", rightLowerY);
        w.writeEndElement();
    }

    public static class Builder {
        private Double leftUpperX;
        private Double leftUpperY;
        private Double rightLowerX;
        private Double rightLowerY;

        public Builder setLeftUpperX(Double leftUpperX) {
            this.leftUpperX = leftUpperX;
            return this;
        }

        public Builder setLeftUpperY(Double leftUpperY) {
            this.leftUpperY = leftUpperY;
            return this;
        }

        public Builder setRightLowerX(Double rightLowerX) {
            this.rightLowerX = rightLowerX;
            return this;
        }

        public Builder setRightLowerY(Double rightLowerY) {
            this.rightLowerY = rightLowerY;
            return this;
        }

        public GeoEnvelope build() {
            // The corners are copied as given, with no ordering check, so leftUpperX 10 with
            // rightLowerX 5 is built unchanged.
            GeoEnvelope e = new GeoEnvelope();
            e.leftUpperX = leftUpperX;
            e.leftUpperY = leftUpperY;
            e.rightLowerX = rightLowerX;
            e.rightLowerY = rightLowerY;
            return e;
        }
    }
}
