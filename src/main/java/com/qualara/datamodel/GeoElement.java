/*
 * Holds a field's geospatial description and moves it to and from XML with StAX. readXml fills the
 * fields from the attributes of the Geo start tag the reader stands on. It then walks the child
 * elements, handing each GeoEnvelope to a new GeoEnvelope and any other child to
 * XmlSupport.unknownElement. writeXml emits the same six attributes and then the envelope, if one
 * is set. The Builder collects values and copies them into a fresh instance in build.
 */
package com.qualara.datamodel;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * Geospatial description of a field: geometry type, number of coordinates per point, the
 * coordinate system (well-known id, name, well-known text, whether it is projected) and the
 * bounding envelope. XML: {@code <Geo type="Point" coordinates="2" wkid="4326" csname=".."
 * isProjected="false" wkt=".."><GeoEnvelope .../></Geo>}.
 */
public class GeoElement {
    protected GeometryType type;
    protected Integer coordinates;
    protected Integer wkid;
    protected String csname;
    protected Boolean isProjected;
    protected String wkt;
    protected GeoEnvelope envelope;

    public GeoElement() {
    }

    public GeometryType getType() {
        return type;
    }

    public Integer getWkid() {
        return wkid;
    }

    public Boolean getIsProjected() {
        return isProjected;
    }

    public String getWkt() {
        return wkt;
    }

    /**
     * The reader must be on the Geo start tag, because StAX exposes attributes only there, so all
     * six are read before the first nextTag moves it away. The strict flag is passed on unchanged
     * to every attribute parser and to the envelope reader.
     */
    void readXml(XMLStreamReader r, boolean strict) throws XMLStreamException {
        type = XmlSupport.enumAttr(r, "type", GeometryType.class, strict);
        coordinates = XmlSupport.intAttr(r, "coordinates", strict);
        wkid = XmlSupport.intAttr(r, "wkid", strict);
        csname = XmlSupport.attr(r, "csname");
        isProjected = XmlSupport.boolAttr(r, "isProjected", strict);
        wkt = XmlSupport.attr(r, "wkt");
        while (XmlSupport.nextTag(r) == XMLStreamConstants.START_ELEMENT) {
            // Each GeoEnvelope child replaces the previous one, so with two envelopes only the
            // last is kept.
            if (r.getLocalName().equals("GeoEnvelope")) {
                envelope = new GeoEnvelope();
                envelope.readXml(r, strict);
            } else {
                XmlSupport.unknownElement(r, "Geo", strict);
            }
        }
    }

    void writeXml(XMLStreamWriter w) throws XMLStreamException {
        // StAX accepts attributes only between writeStartElement and the first child content, so
        // all attributes must be written before the envelope.
        w.writeStartElement("Geo");
        XmlSupport.attr(w, "type", type);
        XmlSupport.attr(w, "coordinates", coordinates);
        XmlSupport.attr(w, "wkid", wkid);
        XmlSupport.attr(w, "csname", csname);
        XmlSupport.attr(w, "isProjected", isProjected);
        XmlSupport.attr(w, "wkt", wkt);
        if (envelope != null)
            envelope.writeXml(w);
        w.writeEndElement();
    }

    public static class Builder {
        private GeometryType type;
        private Integer coordinates;
        private Integer wkid;
        private String csname;
        private Boolean isProjected;
        private String wkt;
        private GeoEnvelope envelope;

        public Builder setType(GeometryType type) {
            this.type = type;
            return this;
        }

        public Builder setCoordinates(Integer coordinates) {
            this.coordinates = coordinates;
            return this;
        }

        public Builder setWkid(Integer wkid) {
            this.wkid = wkid;
            return this;
        }

        public Builder setCsname(String csname) {
            this.csname = csname;
            return this;
        }

        public Builder setIsProjected(Boolean isProjected) {
            this.isProjected = isProjected;
            return this;
        }

        public Builder setWkt(String wkt) {
            this.wkt = wkt;
            return this;
        }

        public Builder setEnvelope(GeoEnvelope envelope) {
            this.envelope = envelope;
            return this;
        }

        /**
         * Each call builds a new GeoElement, but the envelope object itself is not copied, so
         * instances built from one builder share the same GeoEnvelope.
         */
        public GeoElement build() {
            GeoElement g = new GeoElement();
            g.type = type;
            g.coordinates = coordinates;
            g.wkid = wkid;
            g.csname = csname;
            g.isProjected = isProjected;
            g.wkt = wkt;
            g.envelope = envelope;
            return g;
        }
    }
}
