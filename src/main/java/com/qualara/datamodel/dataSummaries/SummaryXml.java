package com.qualara.datamodel.dataSummaries;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * Reading and writing helpers of the summary elements. Reading is forgiving: attribute names also
 * match ignoring case, unknown child elements are skipped, unreadable numbers count as absent.
 */
final class SummaryXml {

    private SummaryXml() {
    }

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

    static Double doubleAttr(XMLStreamReader r, String name) {
        String v = attr(r, name);
        if (v == null || v.isEmpty())
            return null;
        if (v.equals("INF") || v.equalsIgnoreCase("Infinity"))
            return Double.POSITIVE_INFINITY;
        if (v.equals("-INF") || v.equalsIgnoreCase("-Infinity"))
            return Double.NEGATIVE_INFINITY;
        if (v.equalsIgnoreCase("NaN"))
            return Double.NaN;
        try {
            return Double.valueOf(v);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Writes the attribute unless the value is null; whole numbers are written without a fraction
     * so that readers expecting integer counts can parse them.
     */
    static void attr(XMLStreamWriter w, String name, Object value) throws XMLStreamException {
        if (value == null)
            return;
        if (value instanceof Double) {
            double d = ((Double) value).doubleValue();
            String text;
            if (Double.isNaN(d))
                text = "NaN";
            else if (Double.isInfinite(d))
                text = d > 0 ? "INF" : "-INF";
            else if (d == Math.rint(d) && Math.abs(d) < 1e15 && !(d == 0.0 && 1.0 / d < 0))
                text = Long.toString((long) d);
            else
                text = Double.toString(d);
            w.writeAttribute(name, text);
        } else {
            w.writeAttribute(name, value.toString());
        }
    }

    /**
     * Moves to the next start or end element, skipping everything else.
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
            if (nextTag(r) == XMLStreamConstants.START_ELEMENT)
                depth++;
            else
                depth--;
        }
    }
}
