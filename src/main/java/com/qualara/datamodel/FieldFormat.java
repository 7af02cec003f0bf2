package com.qualara.datamodel;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * The display format of one field ({@code <FieldFormat>}). The program passes it on unchanged, so
 * the element is kept as read and written back as it was.
 */
public class FieldFormat {
    private XmlNode node;

    public FieldFormat() {
    }

    void readXml(XMLStreamReader r) throws XMLStreamException {
        node = XmlNode.read(r);
    }

    /**
     * Writes the element as it was read; a FieldFormat that was never read writes an empty
     * {@code <FieldFormat/>}.
     */
    void writeXml(XMLStreamWriter writer) throws XMLStreamException {
        if (node != null) {
            node.write(writer);
        } else {
            writer.writeStartElement("FieldFormat");
            writer.writeEndElement();
        }
    }
}
