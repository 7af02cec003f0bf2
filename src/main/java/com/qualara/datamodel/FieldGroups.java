package com.qualara.datamodel;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * Named groups of fields of a data model ({@code <FieldGroups>}). The program passes them on
 * unchanged, so the element is kept as read and written back as it was.
 */
public class FieldGroups implements XmlWritable {
    private XmlNode node;

    public FieldGroups() {
    }

    void readXml(XMLStreamReader r) throws XMLStreamException {
        node = XmlNode.read(r);
    }

    /**
     * Writes the element as it was read; a FieldGroups that was never read writes an empty
     * {@code <FieldGroups/>}.
     */
    @Override
    public void write(XMLStreamWriter writer) throws XMLStreamException {
        if (node != null) {
            node.write(writer);
        } else {
            writer.writeStartElement("FieldGroups");
            writer.writeEndElement();
        }
    }
}
