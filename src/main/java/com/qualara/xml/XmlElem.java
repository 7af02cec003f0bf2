package com.qualara.xml;

import java.io.Reader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * An XML element held in memory: its name (with prefix, if any), attributes in document order,
 * child elements in document order and its text. Text that is only white space is dropped, and
 * the text of an element is the concatenation of its text pieces, so mixed content loses the
 * position of the text among the children. Comments and processing instructions are dropped.
 * <p>
 * Subclasses build special elements (a PMML root, a DataDictionary) and work on the protected
 * lists directly.
 */
public class XmlElem {

    protected String name;
    protected final List<XmlAttr> attrs = new ArrayList<XmlAttr>();
    protected final List<XmlElem> childs = new ArrayList<XmlElem>();
    protected String text;

    public XmlElem(String name) {
        this.name = name;
    }

    /**
     * Parses a whole document and returns its root element. Entities are expanded and external
     * DTDs are not loaded.
     * 
     * @throws IllegalArgumentException
     *             when the text is not well-formed XML
     */
    public static XmlElem fromReader(Reader reader) {
        XMLStreamReader r = null;
        try {
            XMLInputFactory factory = XMLInputFactory.newInstance();
            factory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
            factory.setProperty(XMLInputFactory.IS_COALESCING, Boolean.TRUE);
            r = factory.createXMLStreamReader(reader);
            while (r.hasNext() && r.getEventType() != XMLStreamConstants.START_ELEMENT) {
                r.next();
            }
            if (r.getEventType() != XMLStreamConstants.START_ELEMENT) {
                throw new IllegalArgumentException("The XML document has no root element");
            }
            return read(r);
        } catch (XMLStreamException e) {
            throw new IllegalArgumentException("Cannot parse XML: " + e.getMessage(), e);
        } finally {
            if (r != null) {
                try {
                    r.close();
                } catch (XMLStreamException e) {
                    // nothing left to release
                }
            }
        }
    }

    /**
     * Reads the element the reader stands on (a start element), with everything inside it. The
     * reader is left on the element's end tag.
     */
    public static XmlElem read(XMLStreamReader r) throws XMLStreamException {
        XmlElem elem = new XmlElem(qualifiedName(r.getPrefix(), r.getLocalName()));
        for (int i = 0; i < r.getNamespaceCount(); i++) {
            String prefix = r.getNamespacePrefix(i);
            String attrName = (prefix == null || prefix.length() == 0) ? "xmlns" : "xmlns:" + prefix;
            elem.attrs.add(new XmlAttr(attrName, r.getNamespaceURI(i)));
        }
        for (int i = 0; i < r.getAttributeCount(); i++) {
            elem.attrs.add(new XmlAttr(qualifiedName(r.getAttributePrefix(i), r.getAttributeLocalName(i)), r
                    .getAttributeValue(i)));
        }
        StringBuilder text = new StringBuilder();
        while (r.hasNext()) {
            int ev = r.next();
            if (ev == XMLStreamConstants.START_ELEMENT) {
                elem.childs.add(read(r));
            } else if (ev == XMLStreamConstants.CHARACTERS || ev == XMLStreamConstants.CDATA
                    || ev == XMLStreamConstants.SPACE) {
                text.append(r.getText());
            } else if (ev == XMLStreamConstants.END_ELEMENT) {
                break;
            }
        }
        String t = text.toString();
        elem.text = t.trim().length() == 0 ? null : t;
        return elem;
    }

    private static String qualifiedName(String prefix, String localName) {
        return (prefix == null || prefix.length() == 0) ? localName : prefix + ":" + localName;
    }

    /**
     * @return this element (a parsed node seen as an element)
     */
    public XmlElem asElem() {
        return this;
    }

    public String getName() {
        return name;
    }

    /**
     * @return the text content, or null when the element has none
     */
    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    /**
     * @return the value of the named attribute, or null when there is none
     */
    public String getAttr(String attrName) {
        for (XmlAttr a : attrs) {
            if (a.getName().equals(attrName)) {
                return a.getValue();
            }
        }
        return null;
    }

    /**
     * @return the attributes in order (read only)
     */
    public List<XmlAttr> getAttrs() {
        return Collections.unmodifiableList(attrs);
    }

    /**
     * Appends an attribute (no check for an existing one of the same name).
     */
    public void addAttr(XmlAttr attr) {
        attrs.add(attr);
    }

    /**
     * Sets the value of the attribute with the same name, or appends the attribute when there is
     * none.
     */
    public void updateAttr(XmlAttr attr) {
        for (XmlAttr a : attrs) {
            if (a.getName().equals(attr.getName())) {
                a.setValue(attr.getValue());
                return;
            }
        }
        attrs.add(attr);
    }

    /**
     * @return the child elements with the given name, in order (a new list)
     */
    public List<XmlElem> getChilds(String childName) {
        List<XmlElem> result = new ArrayList<XmlElem>();
        for (XmlElem c : childs) {
            if (c.getName().equals(childName)) {
                result.add(c);
            }
        }
        return result;
    }

    /**
     * @return all child elements in order (read only)
     */
    public List<XmlElem> getChilds() {
        return Collections.unmodifiableList(childs);
    }

    /**
     * @return the first child element with the given name, or null
     */
    public XmlElem getFirstChild(String childName) {
        for (XmlElem c : childs) {
            if (c.getName().equals(childName)) {
                return c;
            }
        }
        return null;
    }

    /**
     * Appends child elements after the existing ones.
     */
    public void addChilds(XmlElem... elems) {
        for (XmlElem e : elems) {
            if (e != null) {
                childs.add(e);
            }
        }
    }

    /**
     * @return a deep copy (attributes and children copied) as a plain XmlElem
     */
    public XmlElem copy() {
        XmlElem result = new XmlElem(name);
        for (XmlAttr a : attrs) {
            result.attrs.add(a.copy());
        }
        for (XmlElem c : childs) {
            result.childs.add(c.copy());
        }
        result.text = text;
        return result;
    }

    /**
     * Writes this element, its attributes, text and children.
     */
    public void toXml(XmlWriter writer) {
        writer.startElement(name);
        for (XmlAttr a : attrs) {
            writer.attribute(a.getName(), a.getValue());
        }
        if (text != null) {
            writer.text(text);
        }
        for (XmlElem c : childs) {
            c.toXml(writer);
        }
        writer.endElement();
    }

    @Override
    public String toString() {
        java.io.StringWriter sw = new java.io.StringWriter();
        XmlWriter w = new XmlWriter(sw, false);
        toXml(w);
        w.close();
        return sw.toString();
    }
}
