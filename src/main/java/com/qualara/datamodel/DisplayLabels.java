package com.qualara.datamodel;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * Display labels of a field in further languages ({@code <DisplayLabels>}). The program passes
 * them on unchanged, so the element is kept as read and written back as it was.
 */
public class DisplayLabels {
    private XmlNode node;

    public DisplayLabels() {
    }

    void readXml(XMLStreamReader r) throws XMLStreamException {
        node = XmlNode.read(r);
    }

    /**
     * Writes the element as it was read; a DisplayLabels that was never read writes an empty
     * {@code <DisplayLabels/>}.
     */
    void writeXml(XMLStreamWriter writer) throws XMLStreamException {
        if (node != null) {
            node.write(writer);
        } else {
            writer.writeStartElement("DisplayLabels");
            writer.writeEndElement();
        }
    }
}
