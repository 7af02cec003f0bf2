package com.qualara.datamodel;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

/**
 * Shared reading and writing helpers of the data model XML. Reading is forgiving: attribute names
 * match case-insensitively when no exact match exists, text and comments between elements are
 * skipped, and numbers accept the XML spellings INF, -INF and NaN.
 */
final class XmlSupport {

    private XmlSupport() {
    }

    // ---------------------------------------------------------------- writing

    /**
     * Writes the attribute unless the value is null. Doubles are written by formatNumber, enums by
     * their XML names, everything else by toString.
     */
    static void attr(XMLStreamWriter w, String name, Object value) throws XMLStreamException {
        if (value == null)
            return;
        String text;
        if (value instanceof Double || value instanceof Float)
            text = formatNumber(((Number) value).doubleValue());
        else if (value instanceof XmlNamed)
            text = ((XmlNamed) value).xmlName();
        else
            text = value.toString();
        w.writeAttribute(name, text);
    }

    /**
     * Whole numbers below 1e15 in size are written without a fraction ("3", not "3.0"), so
     * readers that expect integer counts can parse them; other values use Double.toString, and
     * NaN and infinities are written as NaN, INF and -INF.
     */
    static String formatNumber(double d) {
        if (Double.isNaN(d))
            return "NaN";
        if (Double.isInfinite(d))
            return d > 0 ? "INF" : "-INF";
        if (d == Math.rint(d) && Math.abs(d) < 1e15 && !(d == 0.0 && 1.0 / d < 0))
            return Long.toString((long) d);
        return Double.toString(d);
    }

    /**
     * Writes the part and returns it as an indented document string with an XML declaration.
     */
    static String toXmlString(XmlWritable part) {
        StringWriter sw = new StringWriter();
        try {
            XMLStreamWriter w = XMLOutputFactory.newInstance().createXMLStreamWriter(sw);
            part.write(w);
            w.flush();
            w.close();
        } catch (XMLStreamException e) {
            throw new IllegalStateException("Cannot write data model XML: " + e.getMessage(), e);
        }
        return indent(sw.toString());
    }

    private static String indent(String xml) {
        try {
            Transformer t = TransformerFactory.newInstance().newTransformer();
            t.setOutputProperty(OutputKeys.INDENT, "yes");
            t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            t.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
            StringWriter out = new StringWriter();
            t.transform(new StreamSource(new StringReader(xml)), new StreamResult(out));
            String result = out.toString();
            // The JDK transformer puts the root element on the declaration's line.
            int end = result.startsWith("<?xml") ? result.indexOf("?>") : -1;
            if (end > 0 && end + 2 < result.length() && result.charAt(end + 2) != '\n')
                result = result.substring(0, end + 2) + "\n" + result.substring(end + 2);
            return result;
        } catch (Exception e) {
            // Indenting is cosmetic; the unindented document is just as valid.
            return xml;
        }
    }

    // ---------------------------------------------------------------- reading

    static XMLStreamReader newReader(String xml) throws XMLStreamException {
        XMLInputFactory factory = XMLInputFactory.newInstance();
        factory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
        factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
        return factory.createXMLStreamReader(new StringReader(xml));
    }

    /**
     * The attribute's value, matched exactly first and then ignoring case; null when absent.
     * Leading and trailing blanks are removed.
     */
    static String attr(XMLStreamReader r, String name) {
        String v = r.getAttributeValue(null, name);
        if (v == null) {
            for (int i = 0; i < r.getAttributeCount(); i++) {
                if (r.getAttributeLocalName(i).equalsIgnoreCase(name)) {
                    v = r.getAttributeValue(i);
                    break;
                }
            }
        }
        return v == null ? null : v.trim();
    }

    static Double doubleAttr(XMLStreamReader r, String name, boolean strict) throws XMLStreamException {
        return parseDouble(attr(r, name), name, r, strict);
    }

    static Double parseDouble(String v, String name, XMLStreamReader r, boolean strict) throws XMLStreamException {
        if (v == null || v.isEmpty())
            return null;
        if (v.equals("INF") || v.equalsIgnoreCase("Infinity") || v.equals("+INF"))
            return Double.POSITIVE_INFINITY;
        if (v.equals("-INF") || v.equalsIgnoreCase("-Infinity"))
            return Double.NEGATIVE_INFINITY;
        if (v.equalsIgnoreCase("NaN"))
            return Double.NaN;
        try {
            return Double.valueOf(v);
        } catch (NumberFormatException e) {
            return invalid(name, v, r, strict);
        }
    }

    static Integer intAttr(XMLStreamReader r, String name, boolean strict) throws XMLStreamException {
        String v = attr(r, name);
        if (v == null || v.isEmpty())
            return null;
        try {
            return Integer.valueOf(v);
        } catch (NumberFormatException e) {
            // "3.0" is accepted as 3.
            Double d = parseDouble(v, name, r, strict);
            if (d != null && d == Math.rint(d) && Math.abs(d) <= Integer.MAX_VALUE)
                return Integer.valueOf(d.intValue());
            return invalid(name, v, r, strict);
        }
    }

    /**
     * true/false, also yes/no and 1/0, ignoring case.
     */
    static Boolean boolAttr(XMLStreamReader r, String name, boolean strict) throws XMLStreamException {
        String v = attr(r, name);
        if (v == null || v.isEmpty())
            return null;
        if (v.equalsIgnoreCase("true") || v.equalsIgnoreCase("yes") || v.equals("1"))
            return Boolean.TRUE;
        if (v.equalsIgnoreCase("false") || v.equalsIgnoreCase("no") || v.equals("0"))
            return Boolean.FALSE;
        return invalid(name, v, r, strict);
    }

    /**
     * In strict mode an unreadable value is an XMLStreamException naming the attribute and the
     * line; otherwise it counts as absent.
     */
    static <T> T invalid(String name, String value, XMLStreamReader r, boolean strict) throws XMLStreamException {
        if (strict)
            throw new XMLStreamException("Invalid value '" + value + "' for attribute '" + name + "' of element <"
                    + r.getLocalName() + ">", r.getLocation());
        return null;
    }

    /**
     * Moves to the next start or end element, skipping text, comments, processing instructions
     * and anything else. Unlike XMLStreamReader.nextTag it never fails on stray text.
     */
    static int nextTag(XMLStreamReader r) throws XMLStreamException {
        while (r.hasNext()) {
            int event = r.next();
            if (event == XMLStreamConstants.START_ELEMENT || event == XMLStreamConstants.END_ELEMENT)
                return event;
        }
        throw new XMLStreamException("Unexpected end of document", r.getLocation());
    }

    /**
     * From a start element, moves to its matching end element.
     */
    static void skipElement(XMLStreamReader r) throws XMLStreamException {
        int depth = 1;
        while (depth > 0) {
            int event = nextTag(r);
            if (event == XMLStreamConstants.START_ELEMENT)
                depth++;
            else
                depth--;
        }
    }

    /**
     * Called for a child element the reader does not know: strict mode rejects it, otherwise it is
     * skipped with everything inside it.
     */
    static void unknownElement(XMLStreamReader r, String parent, boolean strict) throws XMLStreamException {
        if (strict)
            throw new XMLStreamException("Unexpected element <" + r.getLocalName() + "> in <" + parent + ">",
                    r.getLocation());
        skipElement(r);
    }

    /**
     * Parses an enum attribute through fromString; an unknown spelling is rejected in strict mode
     * and treated as absent otherwise.
     */
    static <E extends Enum<E> & XmlNamed> E enumAttr(XMLStreamReader r, String name, Class<E> type, boolean strict)
            throws XMLStreamException {
        String v = attr(r, name);
        if (v == null || v.isEmpty())
            return null;
        E e = parseEnum(type, v);
        if (e == null)
            return invalid(name, v, r, strict);
        return e;
    }

    /**
     * Matches the XML name or the constant name, ignoring case, blanks, '_' and '-'.
     */
    static <E extends Enum<E> & XmlNamed> E parseEnum(Class<E> type, String text) {
        if (text == null)
            return null;
        String key = normalize(text);
        for (E e : type.getEnumConstants()) {
            if (normalize(e.xmlName()).equals(key) || normalize(e.name()).equals(key))
                return e;
        }
        return null;
    }

    static String normalize(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c != '_' && c != '-' && !Character.isWhitespace(c))
                sb.append(Character.toLowerCase(c));
        }
        return sb.toString();
    }
}
