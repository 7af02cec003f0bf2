/*
 * Writes and reads XML through StAX. Static helpers emit attributes and elements only when their
 * names or values are present, and turn primitive arrays, lists and string arrays into one Array
 * element whose text is space-separated values with n and type attributes. Reader helpers step to
 * the next tag or skip a whole element. Higher-level methods open a UTF-8 writer over a container
 * stream or a byte buffer, let an exporter or data model write into it, then close the writer and
 * the container. XMLStreamException and other failures are rethrown as ACException with the export
 * or serialization message.
 */
package com.qualara.ac.acxml;

import com.qualara.ac.acbase.channels.ContainerUtils;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.analyticframework.api.container.ContainerService;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.container.WritableContainer;
import com.qualara.datamodel.DataModel;
import com.qualara.datarecord.OpaqueVal;
import com.qualara.math.MissingValue;
import com.qualara.utilities.functional.Tuple2;
import com.qualara.utilities.io.IOUtils;
import com.qualara.utilities.mimetype.MimeType;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.lang.management.ManagementFactory;
import java.nio.ByteBuffer;
import java.util.List;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * This is a helper class to provide utility methods for XML writing and reading.
 *
 */
public class XMLHelper {

    /**
     * Skips silently when the value is null or the name is null or empty; otherwise the value is
     * rendered through its own toString. Under StAX rules it must run right after
     * writeStartElement, before any content is written.
     */
    public static void writeAttributeIfNotEmpty(XMLStreamWriter xmlWriter, String name,
            Object value) {
        if ((value != null) && (name != null && name.length() > 0)) {
            try {
                xmlWriter.writeAttribute(name, value.toString());
            } catch (XMLStreamException e) {
                throw new ACException(e, ACMessages.XML_EXPORT_ERROR);
            }
        }
    }

    /**
     * Each pair is checked on its own, so one attribute can be written while the other is skipped.
     */
    public static void writeAttributeIfNotEmpty(XMLStreamWriter xmlWriter, String name1,
            Object value1, String name2, Object value2) {
        writeAttributeIfNotEmpty(xmlWriter, name1, value1);
        writeAttributeIfNotEmpty(xmlWriter, name2, value2);
    }

    /**
     * Only the name is checked here; the int is written as plain decimal text.
     */
    public static void writeAttributeIfNotMissing(XMLStreamWriter xmlWriter, String name,
            int value) {
        if (name != null && name.length() > 0) {
            try {
                xmlWriter.writeAttribute(name, Integer.toString(value));
            } catch (XMLStreamException e) {
                throw new ACException(e, ACMessages.XML_EXPORT_ERROR);
            }
        }
    }

    public static void writeAttributeIfNotMissing(XMLStreamWriter xmlWriter, String name,
            double value) {
        // Unlike the int overload, a value that MissingValue reports as missing produces no
        // attribute at all rather than a placeholder.
        if (name != null && name.length() > 0 && !MissingValue.isMissing(value)) {
            try {
                xmlWriter.writeAttribute(name, Double.toString(value));
            } catch (XMLStreamException e) {
                throw new ACException(e, ACMessages.XML_EXPORT_ERROR);
            }
        }
    }

    /**
     * Writes a content-free element with at most one attribute, e.g. ("Field", "name", "x") gives
     * a Field element with name="x". When eleName is null or empty nothing is written, not even
     * the attribute.
     */
    public static void writeElement(XMLStreamWriter xmlWriter, String eleName, String attName,
            Object attValue) {
        if (eleName != null && eleName.length() > 0) {
            try {
                xmlWriter.writeStartElement(eleName);
                writeAttributeIfNotEmpty(xmlWriter, attName, attValue);
                xmlWriter.writeEndElement();
            } catch (XMLStreamException e) {
                throw new ACException(e, ACMessages.XML_EXPORT_ERROR);
            }
        }
    }

    public static void writeElement(XMLStreamWriter xmlWriter, String eleName, String attName1,
            Object attValue1, String attName2, Object attValue2) {
        if (eleName != null && eleName.length() > 0) {
            try {
                xmlWriter.writeStartElement(eleName);
                writeAttributeIfNotEmpty(xmlWriter, attName1, attValue1);
                writeAttributeIfNotEmpty(xmlWriter, attName2, attValue2);
                xmlWriter.writeEndElement();
            } catch (XMLStreamException e) {
                throw new ACException(e, ACMessages.XML_EXPORT_ERROR);
            }
        }
    }

    /**
     * Short, int and long arrays are all tagged type "int". The text is built with a trailing
     * space that the String overload trims, e.g. {1, 2} gives "1 2 ", written as "1 2" with n="2".
     */
    public static void writeArrayElement(XMLStreamWriter xmlWriter, short[] data) {
        StringBuffer content = new StringBuffer();
        for (short d : data) {
            content.append(Short.toString(d));
            content.append(" ");
        }
        writeArrayElement(xmlWriter, "int", data.length, content.toString());
    }

    public static void writeArrayElement(XMLStreamWriter xmlWriter, int[] data) {
        StringBuffer content = new StringBuffer();
        for (int d : data) {
            content.append(Integer.toString(d) + " ");
        }
        writeArrayElement(xmlWriter, "int", data.length, content.toString());
    }

    public static void writeArrayElementForIntegers(XMLStreamWriter xmlWriter, List<Integer> data) {
        StringBuffer content = new StringBuffer();
        for (int d : data) {
            content.append(Integer.toString(d) + " ");
        }
        writeArrayElement(xmlWriter, "int", data.size(), content.toString());
    }

    public static void writeArrayElement(XMLStreamWriter xmlWriter, long[] data) {
        StringBuffer content = new StringBuffer();
        for (long d : data) {
            content.append(Long.toString(d) + " ");
        }
        writeArrayElement(xmlWriter, "int", data.length, content.toString());
    }

    /**
     * Floats are written with Float.toString and tagged "real", the same type as doubles.
     */
    public static void writeArrayElement(XMLStreamWriter xmlWriter, float[] data) {
        StringBuffer content = new StringBuffer();
        for (float d : data) {
            content.append(Float.toString(d) + " ");
        }
        writeArrayElement(xmlWriter, "real", data.length, content.toString());
    }

    /**
     * Writes straight to the writer instead of going through the String overload, so there is no
     * trim. Missing values become ". " and the last non-missing value gets no trailing space. For
     * {1.5, missing, 0.0} the text is "1.5 . 0.0"; if the last value is missing, the text ends in
     * ". ".
     */
    public static void writeArrayElement(XMLStreamWriter xmlWriter, double[] data) {
        try {
            xmlWriter.writeStartElement("Array");
            writeAttributeIfNotEmpty(xmlWriter, "n", Integer.toString(data.length), "type", "real");
            int i = 0;
            for (Double d : data) {
                if (MissingValue.isMissing(d)) {
                    xmlWriter.writeCharacters(". ");
                } else {
                    if (i < data.length - 1) {
                        xmlWriter.writeCharacters(double2String(d) + " ");
                    } else {
                        xmlWriter.writeCharacters(double2String(d));
                    }
                }
                i++;
            }
            xmlWriter.writeEndElement();
        } catch (XMLStreamException e) {
            throw new ACException(e, ACMessages.XML_EXPORT_ERROR);
        }
    }

    /**
     * Same "." marker for missing values, but the text is trimmed afterwards, e.g. [2.0, missing]
     * gives "2.0 ." with n="2".
     */
    public static void writeArrayElementForDoubles(XMLStreamWriter xmlWriter, List<Double> data) {
        StringBuffer content = new StringBuffer();
        for (Double d : data) {
            if (MissingValue.isMissing(d)) {
                content.append(". ");
            } else {
                content.append(double2String(d) + " ");
            }
        }
        writeArrayElement(xmlWriter, "real", data.size(), content.toString());
    }

    /**
     * Non-null strings are quoted after backslash-escaping, and null becomes an unquoted ".", so
     * null and "" stay distinct. ["a\"b", null] gives "a\"b" followed by a space and a dot. The
     * writer then applies its own entity escaping to this text.
     */
    public static void writeArrayElement(XMLStreamWriter xmlWriter, String[] data) {
        StringBuffer content = new StringBuffer();
        for (String d : data) {
            if (null != d) {
                content.append("\"" + escapeStringForArray(d) + "\"" + " ");
            } else {
                content.append(". ");
            }
        }
        writeArrayElement(xmlWriter, "string", data.length, content.toString());
    }

    /**
     * The list is copied into an array, so any null element also becomes ".".
     */
    public static void writeArrayElement(XMLStreamWriter xmlWriter, List<String> data) {
        writeArrayElement(xmlWriter, data.toArray(new String[data.size()]));
    }

    public static void writeArrayElementForStrings(XMLStreamWriter xmlWriter, List<String> data) {
        writeArrayElement(xmlWriter, data);
    }

    /**
     * Every array overload except double[] ends here. The trim removes the trailing separator, and
     * empty data writes no characters, so an empty input yields an Array with n="0" and no text. n
     * comes from the caller and is not recounted from data.
     */
    public static void writeArrayElement(XMLStreamWriter xmlWriter, String type, int n, String data) {
        try {
            xmlWriter.writeStartElement("Array");
            writeAttributeIfNotEmpty(xmlWriter, "n", Integer.toString(n), "type", type);
            data = data.trim();
            if (data.length() > 0) {
                xmlWriter.writeCharacters(data);
            }
            xmlWriter.writeEndElement();
        } catch (XMLStreamException e) {
            throw new ACException(e, ACMessages.XML_EXPORT_ERROR);
        }
    }

    /**
     * Moves past text, comments and other events, stops on the first start or end element and
     * returns its type, leaving the reader on it. If hasNext is false from the start, the initial
     * END_DOCUMENT is returned.
     */
    public static int nextTag(XMLStreamReader xmlReader) throws XMLStreamException {
        int eventType = XMLStreamConstants.END_DOCUMENT;
        while (xmlReader.hasNext()) {
            eventType = xmlReader.next();
            if (eventType == XMLStreamConstants.START_ELEMENT
                    || eventType == XMLStreamConstants.END_ELEMENT) {
                break;
            }
        }
        return eventType;
    }

    /**
     * Precondition: the reader is on the START_ELEMENT to skip, which is why startCount starts at
     * 1. Each nested start or end raises its counter, and the loop stops on the matching end tag,
     * leaving the reader there. For a containing an empty b, the counts go 1/0, 2/0, 2/1, 2/2.
     */
    public static void skipTag(XMLStreamReader xmlReader) throws XMLStreamException {
        int startCount = 1;
        int endCount = 0;
        while (startCount > endCount) {
            int ev = XMLHelper.nextTag(xmlReader);
            switch (ev) {
            case XMLStreamConstants.START_ELEMENT:
                startCount++;
                break;
            case XMLStreamConstants.END_ELEMENT:
                endCount++;
                break;
            }
        }
    }

    /**
     * Skips only when the current event is a START_ELEMENT with this local name, whatever its
     * namespace; otherwise the reader is left where it is.
     */
    public static void skipTag(XMLStreamReader xmlReader, String elementName)
            throws XMLStreamException {
        if (xmlReader.getEventType() == XMLStreamConstants.START_ELEMENT
                && xmlReader.getLocalName().equals(elementName)) {
            skipTag(xmlReader);
        }
    }

    /**
     * Produces the backslash form used for quoted array items, e.g. it's becomes it\'s. Null
     * returns null. The capacity of twice the length covers the case where every character is
     * escaped.
     */
    public static String escapeStringForArray(String input) {
        String result = null;
        if (input != null) {
            StringBuilder strBuilder = new StringBuilder(2 * input.length());
            final int len = input.length();
            for (int i = 0; i < len; ++i) {
                final char ch = input.charAt(i);
                switch (ch) {
                case '"':
                    strBuilder.append("\\\"");
                    break;
                case '\\':
                    strBuilder.append("\\\\");
                    break;
                case '\'':
                    strBuilder.append("\\'");
                    break;
                default:
                    strBuilder.append(ch);
                    break;
                }
            }
            result = strBuilder.toString();
        }
        return result;
    }

    /**
     * The output is already entity-escaped. Passing it to XMLStreamWriter.writeCharacters or
     * writeAttribute, which escape on their own, would turn "&amp;" into "&amp;amp;".
     */
    public static String escapeStringForXml(String input) {
        // For example, a<b & "c" becomes a&lt;b &amp; &quot;c&quot;, and null input returns null.
        String result = null;
        if (input != null) {
            StringBuilder strBuilder = new StringBuilder(2 * input.length());
            final int len = input.length();
            for (int i = 0; i < len; ++i) {
                final char ch = input.charAt(i);
                switch (ch) {
                case '"':
                    strBuilder.append("&quot;");
                    break;
                case '&':
                    strBuilder.append("&amp;");
                    break;
                case '\'':
                    strBuilder.append("&apos;");
                    break;
                case '<':
                    strBuilder.append("&lt;");
                    break;
                case '>':
                    strBuilder.append("&gt;");
                    break;
                default:
                    strBuilder.append(ch);
                    break;
                }
            }
            result = strBuilder.toString();
        }
        return result;
    }

    /**
     * The PMML and stat XML variants differ only in which ContainerUtils factory creates the
     * output container; the export path is the same.
     */
    public static ReadableContainer writePMML2Container(ContainerService containerService,
            XMLExporter exporter) {
        return writeXML2Container(containerService, exporter, true);
    }

    public static ReadableContainer writeStatXML2Container(ContainerService containerService,
            XMLExporter exporter) {
        return writeXML2Container(containerService, exporter, false);
    }

    /**
     * This public variant lets the caller choose the container name, entry name and mime type.
     */
    public static ReadableContainer writeXML2Container(ContainerService containerService,
            XMLExporter exporter, String containerName, String entryName, MimeType mimeType) {
        Tuple2<WritableContainer, OutputStream> output = ContainerUtils.createOutputContainer(
                containerService, containerName, entryName, mimeType);
        exportXML2Container(exporter, output);
        return output._1().asReadableContainer();
    }

    private static ReadableContainer writeXML2Container(ContainerService containerService,
            XMLExporter exporter, boolean isPMML) {
        Tuple2<WritableContainer, OutputStream> output = null;
        if (isPMML) {
            output = ContainerUtils.createPMMLContainer(containerService);
        } else {
            output = ContainerUtils.createStatXMLContainer(containerService);
        }
        exportXML2Container(exporter, output);
        return output._1().asReadableContainer();
    }

    private static void exportXML2Container(XMLExporter exporter,
            Tuple2<WritableContainer, OutputStream> output) {
        try {
            // Order matters: the exporter writes everything, the writer is closed, and only then
            // is the container closed. The readable view returned by the caller is taken after
            // that. On any exception, the stream and container are closed first and the error is
            // rethrown as ACException.
            XMLStreamWriter xmlWriter = newXMLStreamWriter(output._2());
            exporter.export(xmlWriter);
            xmlWriter.close();
            ContainerUtils.closeContainer(output);
        } catch (Exception e) {
            // The export failure below is the one reported.
            IOUtils.close(output._2(), output._1());
            throw new ACException(e, ACMessages.XML_EXPORT_ERROR);
        }
    }

    /**
     * Return the value of an attribute, looked up first with an empty namespace and then with no namespace.
     */
    public static String getAttributeValue(XMLStreamReader xmlReader, String name) {
        // In StAX a null namespace URI means the namespace is not compared, so the second lookup
        // also matches a prefixed attribute with this local name.
        String result = xmlReader.getAttributeValue("", name);
        if (result == null) {
            result = xmlReader.getAttributeValue(null, name);
        }
        return result;
    }

    /**
     * Create a XMLStreamWriter on a given OutputStream, writing UTF-8.
     */
    public static XMLStreamWriter newXMLStreamWriter(OutputStream out) throws XMLStreamException,
            UnsupportedEncodingException {

        // IBM JDK
        String vmVendor = ManagementFactory.getRuntimeMXBean().getVmVendor();
        if (vmVendor != null && vmVendor.toUpperCase().contains("IBM")) { //$NON-NLS-1$
            new OutputStreamWriter(new BufferedOutputStream(out), "UTF-8"); //$NON-NLS-1$
        }
        // The stream is buffered and encoded as UTF-8. XMLOutputFactory.newInstance picks
        // whichever StAX implementation the runtime is configured with.
        OutputStreamWriter outputStreamWriter = new XMLOutputStreamWriter(
                new BufferedOutputStream(out), "UTF-8");

        XMLOutputFactory xmlOutputFactory = XMLOutputFactory.newInstance();
        return xmlOutputFactory.createXMLStreamWriter(outputStreamWriter);
    }

    /**
     * Generic method for serializing a DataModel and create an OpaqueVal from it.
     */
    public static OpaqueVal asOpaqueVal(DataModel dataModel) {
        // Serializes into memory. Any failure from the writer or from dataModel.write becomes an
        // ACException with the serialization message.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            XMLStreamWriter xmlWriter = newXMLStreamWriter(bos);
            dataModel.write(xmlWriter);
            xmlWriter.close();
        } catch (Exception e) {
            throw new ACException(ACMessages.SERIALIZATION_ERROR);
        }
        // toByteArray returns a copy of the buffer contents, and ByteBuffer.wrap shares that copy
        // without copying again.
        ByteBuffer buffer = ByteBuffer.wrap(bos.toByteArray());
        return new OpaqueVal(buffer);
    }

    /**
     * Convert a double to a String. Non-zero values use Double.toString(d); positive and negative zero are
     * both written as "0.0".
     */
    public static String double2String(double d) {
        // NaN != 0.0 is true, so NaN becomes "NaN". -0.0 == 0.0, so negative zero falls through to
        // "0.0".
        if (d != 0.0) {
            return Double.toString(d);
        }
        return "0.0"; //$NON-NLS-1$
    }
}
