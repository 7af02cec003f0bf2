package com.qualara.xml;

import com.qualara.datamodel.XmlWritable;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * Small helpers for reading and writing XML with StAX.
 */
public class XmlUtils {

    private XmlUtils() {
    }

    /**
     * Builds one object from the element the reader stands on.
     */
    public interface ElementBuilder<T> {
        /**
         * Called with the reader on the element's start tag; must leave it on the element's end
         * tag.
         */
        T build(XMLStreamReader xmlReader) throws XMLStreamException;
    }

    /**
     * @return a StringWriter to collect a small XML document in
     */
    public static StringWriter newXMLStringWriter() {
        return new StringWriter(1024);
    }

    /**
     * Writes the part when it is not null.
     */
    public static void writeIfNotNull(XMLStreamWriter writer, XmlWritable part) throws XMLStreamException {
        if (part != null) {
            part.write(writer);
        }
    }

    /**
     * Reads the children named elementName of the element named containerName and builds one
     * object from each, in document order. The reader stands on the container's start tag (or
     * before it, then it is moved there) and is left on the container's end tag. Other children
     * are skipped with everything inside them.
     */
    public static <T> List<T> extractElements(XMLStreamReader reader, String containerName, String elementName,
            ElementBuilder<T> builder) throws XMLStreamException {
        while (!(reader.getEventType() == XMLStreamConstants.START_ELEMENT && reader.getLocalName().equals(
                containerName))) {
            if (!reader.hasNext()) {
                throw new XMLStreamException("Element " + containerName + " not found", reader.getLocation());
            }
            reader.next();
        }
        List<T> result = new ArrayList<T>();
        while (reader.hasNext()) {
            int ev = reader.next();
            if (ev == XMLStreamConstants.START_ELEMENT) {
                if (reader.getLocalName().equals(elementName)) {
                    result.add(builder.build(reader));
                } else {
                    skipElement(reader);
                }
            } else if (ev == XMLStreamConstants.END_ELEMENT) {
                // children leave the reader on their own end tags, so this is the container's
                break;
            }
        }
        return result;
    }

    /**
     * Moves the reader from a start tag to the matching end tag.
     */
    private static void skipElement(XMLStreamReader reader) throws XMLStreamException {
        int depth = 1;
        while (depth > 0 && reader.hasNext()) {
            int ev = reader.next();
            if (ev == XMLStreamConstants.START_ELEMENT) {
                depth++;
            } else if (ev == XMLStreamConstants.END_ELEMENT) {
                depth--;
            }
        }
    }
}
