package com.qualara.datamodel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * The ordered fields of a data model, with lookup by position and by name. Names are matched
 * exactly when the fields are case sensitive (the default) and ignoring case otherwise; when two
 * fields match, the first wins. Callers fill a Fields either through its constructors and
 * Fields.Builder, or by subclassing anonymously and calling addField in an instance initializer.
 * XML: {@code <Fields count="n" caseSensitive="true"><Field .../>...</Fields>}.
 */
public class Fields implements Iterable<Field>, XmlWritable {
    protected boolean isCaseSensitive = true;
    /** Whether case sensitivity was stated explicitly (in XML, or by a caller). */
    protected boolean isCaseSensitiveSet;

    private final List<Field> fieldList = new ArrayList<Field>();
    private final Map<String, Integer> exactIndex = new HashMap<String, Integer>();
    private final Map<String, Integer> foldedIndex = new HashMap<String, Integer>();

    public Fields() {
    }

    public Fields(Field... fields) {
        for (Field f : fields)
            addField(f);
    }

    /**
     * Appends a field; a null field is ignored.
     */
    protected void addField(Field field) {
        if (field == null)
            return;
        int pos = fieldList.size();
        fieldList.add(field);
        String name = field.getName();
        if (name != null) {
            if (!exactIndex.containsKey(name))
                exactIndex.put(name, Integer.valueOf(pos));
            String folded = name.toLowerCase(Locale.ROOT);
            if (!foldedIndex.containsKey(folded))
                foldedIndex.put(folded, Integer.valueOf(pos));
        }
    }

    /**
     * Appends all fields of the given Fields, in order.
     */
    protected void addField(Fields fields) {
        if (fields != null) {
            for (Field f : fields)
                addField(f);
        }
    }

    /**
     * Appends all fields of the list, in order.
     */
    protected void addField(List<Field> fields) {
        if (fields != null) {
            for (Field f : fields)
                addField(f);
        }
    }

    /**
     * The field at the position; a position outside 0..getNumberOfFields()-1 throws
     * IndexOutOfBoundsException.
     */
    public Field getField(int pos) {
        return fieldList.get(pos);
    }

    /**
     * The field with the name, or null when there is none.
     */
    public Field getField(String name) {
        Integer pos = getFieldPos(name);
        return pos == null ? null : fieldList.get(pos.intValue());
    }

    /**
     * The position of the field with the name, or null when there is none.
     */
    public Integer getFieldPos(String name) {
        if (name == null)
            return null;
        if (isCaseSensitive)
            return exactIndex.get(name);
        return foldedIndex.get(name.toLowerCase(Locale.ROOT));
    }

    public int getNumberOfFields() {
        return fieldList.size();
    }

    public boolean isCaseSensitive() {
        return isCaseSensitive;
    }

    public boolean isCaseSensitiveSet() {
        return isCaseSensitiveSet;
    }

    /**
     * Iterates the fields in order; the iterator cannot remove.
     */
    @Override
    public Iterator<Field> iterator() {
        return Collections.unmodifiableList(fieldList).iterator();
    }

    /**
     * Reads a Fields element (the reader is on its start) up to its end. In strict mode a count
     * attribute must match the number of fields.
     */
    void readXml(XMLStreamReader r, boolean strict) throws XMLStreamException {
        Boolean cs = XmlSupport.boolAttr(r, "caseSensitive", strict);
        if (cs != null) {
            isCaseSensitive = cs.booleanValue();
            isCaseSensitiveSet = true;
        }
        Integer count = XmlSupport.intAttr(r, "count", strict);
        while (XmlSupport.nextTag(r) == XMLStreamConstants.START_ELEMENT) {
            if (r.getLocalName().equals("Field")) {
                Field f = new Field();
                f.readXml(r, strict);
                addField(f);
            } else {
                XmlSupport.unknownElement(r, "Fields", strict);
            }
        }
        if (strict && count != null && count.intValue() != fieldList.size())
            throw new XMLStreamException("<Fields count=\"" + count + "\"> holds " + fieldList.size() + " fields",
                    r.getLocation());
    }

    /**
     * Writes {@code <Fields count=".." caseSensitive="..">} with one Field element per field.
     * caseSensitive is left out when it was never set and has its default (true).
     */
    @Override
    public void write(XMLStreamWriter w) throws XMLStreamException {
        w.writeStartElement("Fields");
        w.writeAttribute("count", String.valueOf(fieldList.size()));
        if (isCaseSensitiveSet || !isCaseSensitive)
            w.writeAttribute("caseSensitive", String.valueOf(isCaseSensitive));
        for (Field f : fieldList)
            f.writeXml(w);
        w.writeEndElement();
    }

    @Override
    public String toString() {
        return fieldList.toString();
    }

    public static class Builder {
        private final List<Field> fields = new ArrayList<Field>();

        public Builder addField(Field field) {
            fields.add(field);
            return this;
        }

        public Fields build() {
            Fields result = new Fields();
            result.addField(fields);
            return result;
        }
    }
}
