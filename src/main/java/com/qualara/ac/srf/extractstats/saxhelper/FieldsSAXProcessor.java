/*
 * Records the measure of each field under a StatXML data model and the values listed for it, and
 * stores them in a binary form. A Field element sets the current field, whose nested Value
 * elements are appended to its list. The field's end clears it, so any later Value elements are
 * ignored.
 */
package com.qualara.ac.srf.extractstats.saxhelper;

import com.qualara.ac.acbase.serialization.ACSerializationUtils;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;

/**
 * Reads the fields of the data model in a StatXML document: their measure and, for categorical
 * fields, their values.
 */
public class FieldsSAXProcessor implements SAXProcessor {

    private Map<String, String> measures = new LinkedHashMap<String, String>();
    private Map<String, List<String>> values = new LinkedHashMap<String, List<String>>();
    private String current = null;

    public String getElementPath() {
        return "/StatXML//DataModel//Fields";
    }

    public void startElement(String qName, Attributes attributes) {
        if ("Field".equals(qName)) {
            current = attributes.getValue("name");
            // A repeated field name replaces the earlier measure and restarts its value list; a
            // missing measure attribute stores null, which getMeasure then returns just as for an
            // unknown field.
            measures.put(current, attributes.getValue("measure"));
            values.put(current, new ArrayList<String>());
        } else if ("Value".equals(qName) && current != null) {
            values.get(current).add(attributes.getValue("value"));
        }
    }

    public void endElement(String qName, String text) {
        if ("Field".equals(qName)) {
            current = null;
        }
    }

    public String getMeasure(String field) {
        return measures.get(field);
    }

    /**
     * @return the values the data model lists for the field, empty when none
     */
    public List<String> getValues(String field) {
        // An unknown field gets a new empty list that is not stored, so changing it leaves the
        // processor as it was; a known field's list is the stored one.
        List<String> v = values.get(field);
        return v == null ? new ArrayList<String>() : v;
    }

    /**
     * Per field: name, measure, values; readObject clears both maps, then reads in the same order.
     */
    public void writeObject(DataOutput out) throws IOException {
        out.writeInt(measures.size());
        for (Map.Entry<String, String> e : measures.entrySet()) {
            ACSerializationUtils.writeString(e.getKey(), out);
            ACSerializationUtils.writeString(e.getValue(), out);
            ACSerializationUtils.writeStringList(values.get(e.getKey()), out);
        }
    }

    public Object readObject(DataInput in) throws IOException {
        measures.clear();
        values.clear();
        for (int i = 0, n = in.readInt(); i < n; i++) {
            String name = ACSerializationUtils.readString(in);
            measures.put(name, ACSerializationUtils.readString(in));
            values.put(name, ACSerializationUtils.readStringArrayList(in));
        }
        return this;
    }
}
