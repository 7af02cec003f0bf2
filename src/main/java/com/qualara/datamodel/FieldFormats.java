package com.qualara.datamodel;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * The data model's default formats for dates, times and numbers ({@code <FieldFormats>}). The
 * program passes them on unchanged, so the element is kept as read and written back as it was.
 */
public class FieldFormats implements XmlWritable {
    private XmlNode node;

    public FieldFormats() {
    }

    void readXml(XMLStreamReader r) throws XMLStreamException {
        node = XmlNode.read(r);
    }

    /**
     * Writes the element as it was read; a FieldFormats that was never read writes an empty
     * {@code <FieldFormats/>}.
     */
    @Override
    public void write(XMLStreamWriter writer) throws XMLStreamException {
        if (node != null) {
            node.write(writer);
        } else {
            writer.writeStartElement("FieldFormats");
            writer.writeEndElement();
        }
    }
}
