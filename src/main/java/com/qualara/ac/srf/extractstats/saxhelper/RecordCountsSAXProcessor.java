/*
 * Keeps the weighted and unweighted record counts read from the RecordCounts element of a StatXML
 * data model, and stores them in a binary form.
 */
package com.qualara.ac.srf.extractstats.saxhelper;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.xml.sax.Attributes;

/**
 * Reads the record counts of the data model in a StatXML document.
 */
public class RecordCountsSAXProcessor implements SAXProcessor {

    /**
     * NaN until a RecordCounts element is read, and also when its attribute is absent or not a
     * number.
     */
    private double weightedCount = Double.NaN;
    private double unweightedCount = Double.NaN;

    public String getElementPath() {
        return "/StatXML//DataModel//RecordCounts";
    }

    public void startElement(String qName, Attributes attributes) {
        // Nested elements carry nothing read here; a repeated RecordCounts overwrites both counts.
        if ("RecordCounts".equals(qName)) {
            weightedCount = SAXUtil.number(attributes, "weightedCount");
            unweightedCount = SAXUtil.number(attributes, "unweightedCount");
        }
    }

    public void endElement(String qName, String text) {
    }

    public double getWeightedCount() {
        return weightedCount;
    }

    public double getUnweightedCount() {
        return unweightedCount;
    }

    /**
     * Two doubles, weighted first; readObject reads them in this order.
     */
    public void writeObject(DataOutput out) throws IOException {
        out.writeDouble(weightedCount);
        out.writeDouble(unweightedCount);
    }

    public Object readObject(DataInput in) throws IOException {
        weightedCount = in.readDouble();
        unweightedCount = in.readDouble();
        return this;
    }
}
