package com.qualara.ac.km.output;

import com.qualara.ac.acxml.XMLHelper;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Named values (numbers, counts, vectors of numbers or texts) kept in the order they are added,
 * and written to XML in that order: a vector as an array element, a single value as a value
 * attribute. A value added again under the same name replaces the earlier one; a null value is
 * not kept.
 */
public class XMLValueConvertible {

    private final Map<String, Object> values = new LinkedHashMap<String, Object>();

    public void addValue(String name, double[] value) {
        put(name, value);
    }

    public void addValue(String name, String[] value) {
        put(name, value);
    }

    public void addValue(String name, double value) {
        put(name, value);
    }

    public void addValue(String name, long value) {
        put(name, value);
    }

    private void put(String name, Object value) {
        if (value == null) {
            values.remove(name);
        } else {
            values.put(name, value);
        }
    }

    public Object getValue(String name) {
        return values.get(name);
    }

    /**
     * Writes the values as children of the current element: &lt;Statistic name=".." value=".."/&gt;
     * for a single value, &lt;Statistic name=".."&gt;&lt;Array ..&gt;..&lt;/Statistic&gt; for a vector.
     */
    public void writeValues(XMLStreamWriter xmlWriter) throws XMLStreamException {
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            Object value = entry.getValue();
            xmlWriter.writeStartElement("Statistic");
            xmlWriter.writeAttribute("name", entry.getKey());
            if (value instanceof double[]) {
                XMLHelper.writeArrayElement(xmlWriter, (double[]) value);
            } else if (value instanceof String[]) {
                XMLHelper.writeArrayElement(xmlWriter, (String[]) value);
            } else if (value instanceof Double) {
                xmlWriter.writeAttribute("value", XMLHelper.double2String((Double) value));
            } else {
                xmlWriter.writeAttribute("value", value.toString());
            }
            xmlWriter.writeEndElement();
        }
    }
}
