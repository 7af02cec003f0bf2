package com.qualara.ac.srf.extractstats.saxhelper;

import com.qualara.ac.acbase.serialization.ACSerializationUtils;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.xml.sax.Attributes;

/**
 * Reads the bivariate statistics of a StatXML document: for each pair of fields the significance
 * of its first test (chi-square, F or correlation test).
 */
public class BivariateSummariesSAXProcessor implements SAXProcessor {

    private Map<String, Double> significance = new LinkedHashMap<String, Double>();
    private String currentPair = null;

    public String getElementPath() {
        return "/StatXML//BivariateStatistics";
    }

    private static String key(String first, String second) {
        return first + '\n' + second;
    }

    public void startElement(String qName, Attributes attributes) {
        if ("Pair".equals(qName)) {
            currentPair = key(attributes.getValue("first"), attributes.getValue("second"));
        } else if (currentPair != null && attributes.getValue("sig") != null
                && !significance.containsKey(currentPair)) {
            significance.put(currentPair, SAXUtil.number(attributes, "sig"));
        }
    }

    public void endElement(String qName, String text) {
        if ("Pair".equals(qName)) {
            currentPair = null;
        }
    }

    /**
     * @return the significance of the test between the two fields in either order, null when the
     * pair was not tested
     */
    public Double getSignificance(String field1, String field2) {
        Double sig = significance.get(key(field1, field2));
        return sig != null ? sig : significance.get(key(field2, field1));
    }

    public void writeObject(DataOutput out) throws IOException {
        out.writeInt(significance.size());
        for (Map.Entry<String, Double> e : significance.entrySet()) {
            ACSerializationUtils.writeString(e.getKey(), out);
            out.writeDouble(e.getValue());
        }
    }

    public Object readObject(DataInput in) throws IOException {
        significance.clear();
        for (int i = 0, n = in.readInt(); i < n; i++) {
            significance.put(ACSerializationUtils.readString(in), in.readDouble());
        }
        return this;
    }
}
