/*
 * Collects six numbers for each field summary under a StatXML data model, along with parallel
 * lists of category values and counts, and stores them in a binary form. A FieldSummary element
 * sets the current field and creates its entries in all three maps at once, so every field in
 * numbers has lists in categories and counts. Nested ContinuousStatisticsExt and Category elements
 * fill these entries until the summary's end clears the current field. Getters return the stored
 * arrays and lists themselves, or null for an unknown field.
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
 * Reads the field summaries of the data model in a StatXML document: valid and missing counts,
 * minimum, maximum, mean and standard deviation of continuous fields, and the count of each
 * category of categorical fields.
 */
public class FieldSummariesSAXProcessor implements SAXProcessor {

    /** valid, missing, minimum, maximum, mean, standard deviation */
    private Map<String, double[]> numbers = new LinkedHashMap<String, double[]>();
    /**
     * Parallel to counts: the count at index i belongs to the category at index i, because both
     * are appended in the same step.
     */
    private Map<String, List<String>> categories = new LinkedHashMap<String, List<String>>();
    private Map<String, List<Double>> counts = new LinkedHashMap<String, List<Double>>();
    private String current = null;

    public String getElementPath() {
        return "/StatXML//DataModel//DatasetSummaries//FieldSummaries";
    }

    public void startElement(String qName, Attributes attributes) {
        if ("FieldSummary".equals(qName)) {
            current = attributes.getValue("fieldName");
            // Only the two counts are known at this point; the last four stay NaN unless a
            // ContinuousStatisticsExt follows, as for a categorical field.
            double[] n = new double[] { SAXUtil.number(attributes, "validCount"),
                    SAXUtil.number(attributes, "missingCount"), Double.NaN, Double.NaN, Double.NaN,
                    Double.NaN };
            // A repeated field name replaces the earlier summary's numbers and lists, while the
            // map keeps its first position in iteration order.
            numbers.put(current, n);
            categories.put(current, new ArrayList<String>());
            counts.put(current, new ArrayList<Double>());
        } else if (current == null) {
            return;
        } else if ("ContinuousStatisticsExt".equals(qName)) {
            // Indices follow the layout of numbers: 2 minimum, 3 maximum, 4 mean, 5 standard
            // deviation.
            double[] n = numbers.get(current);
            n[2] = SAXUtil.number(attributes, "minimum");
            n[3] = SAXUtil.number(attributes, "maximum");
            n[4] = SAXUtil.number(attributes, "mean");
            n[5] = SAXUtil.number(attributes, "stdDev");
        } else if ("Category".equals(qName)) {
            categories.get(current).add(attributes.getValue("value"));
            counts.get(current).add(SAXUtil.number(attributes, "count"));
        }
    }

    public void endElement(String qName, String text) {
        if ("FieldSummary".equals(qName)) {
            current = null;
        }
    }

    public boolean contains(String field) {
        return numbers.containsKey(field);
    }

    /**
     * @return valid count, missing count, minimum, maximum, mean and standard deviation (NaN when
     * not given)
     */
    public double[] getNumbers(String field) {
        return numbers.get(field);
    }

    public List<String> getCategories(String field) {
        return categories.get(field);
    }

    public List<Double> getCategoryCounts(String field) {
        return counts.get(field);
    }

    /**
     * Each field is written as its name, its six numbers, its categories and its counts;
     * readObject reads them back in that order.
     */
    public void writeObject(DataOutput out) throws IOException {
        out.writeInt(numbers.size());
        for (Map.Entry<String, double[]> e : numbers.entrySet()) {
            ACSerializationUtils.writeString(e.getKey(), out);
            ACSerializationUtils.writeDoubleArray(e.getValue(), out);
            ACSerializationUtils.writeStringList(categories.get(e.getKey()), out);
            ACSerializationUtils.writeDoubleList(counts.get(e.getKey()), out);
        }
    }

    public Object readObject(DataInput in) throws IOException {
        // All three maps are cleared so reading replaces what a parse or an earlier read left.
        numbers.clear();
        categories.clear();
        counts.clear();
        for (int i = 0, n = in.readInt(); i < n; i++) {
            String name = ACSerializationUtils.readString(in);
            numbers.put(name, ACSerializationUtils.readDoubleArray(in));
            categories.put(name, ACSerializationUtils.readStringArrayList(in));
            counts.put(name, ACSerializationUtils.readDoubleArrayList(in));
        }
        return this;
    }
}
