package com.qualara.datamodel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * A captured XML element: name, attributes in document order, child elements and the text
 * directly inside it (blank text is dropped). Parts of the data model that the program passes on
 * without looking inside (field formats, field groups, display labels) keep their XML this way,
 * so writing reproduces what was read.
 */
final class XmlNode {
    private final String name;
    private final Map<String, String> attributes = new LinkedHashMap<String, String>();
    private final List<XmlNode> children = new ArrayList<XmlNode>();
    private String text;

    XmlNode(String name) {
        this.name = name;
    }

    String getName() {
        return name;
    }

    /**
     * Reads the element the reader is on (a start element) up to its end element.
     */
    static XmlNode read(XMLStreamReader r) throws XMLStreamException {
        XmlNode node = new XmlNode(r.getLocalName());
        for (int i = 0; i < r.getAttributeCount(); i++)
            node.attributes.put(r.getAttributeLocalName(i), r.getAttributeValue(i));
        StringBuilder text = new StringBuilder();
        while (true) {
            int event = r.next();
            if (event == XMLStreamConstants.START_ELEMENT) {
                node.children.add(read(r));
            } else if (event == XMLStreamConstants.END_ELEMENT) {
                break;
            } else if (event == XMLStreamConstants.CHARACTERS || event == XMLStreamConstants.CDATA
                    || event == XMLStreamConstants.SPACE) {
                text.append(r.getText());
            } else if (event == XMLStreamConstants.END_DOCUMENT) {
                throw new XMLStreamException("Unexpected end of document in <" + node.name + ">");
            }
        }
        String t = text.toString().trim();
        node.text = t.isEmpty() ? null : t;
        return node;
    }

    void write(XMLStreamWriter w) throws XMLStreamException {
        w.writeStartElement(name);
        for (Map.Entry<String, String> a : attributes.entrySet())
            w.writeAttribute(a.getKey(), a.getValue());
        if (text != null)
            w.writeCharacters(text);
        for (XmlNode child : children)
            child.write(w);
        w.writeEndElement();
    }
}
