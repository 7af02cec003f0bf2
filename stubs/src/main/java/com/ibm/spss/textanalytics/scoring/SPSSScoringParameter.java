/*
 * Stand-in for the text-analytics engine (com.ibm.spss.textanalytics), which no public registry
 * serves. Written from what this program calls.
 */
package com.ibm.spss.textanalytics.scoring;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Settings of a scoring run, as key/value strings. The stand-in scorer reads:
 * <ul>
 * <li>"scoreMode": "records" (default) gives one score record per category a document falls into,
 * with the fields Category (string) and Count (integer: how many times the category's terms
 * occur); "fields" gives one score record per document with one flag field (1 or 0) per category
 * named in "categories";</li>
 * <li>"categories": the category names of the flag fields, separated by commas.</li>
 * </ul>
 * Other keys are kept and ignored. Keys are compared as given.
 */
public class SPSSScoringParameter {
    static final String SCORE_MODE = "scoreMode";
    static final String CATEGORIES = "categories";
    static final String MODE_RECORDS = "records";
    static final String MODE_FIELDS = "fields";

    private final Map<String, String> entries = new LinkedHashMap<String, String>();

    public SPSSScoringParameter() {
    }

    /**
     * Sets the value of a key, replacing an earlier one.
     */
    public void setKeyEntry(String key, String value) {
        entries.put(key, value);
    }

    String getKeyEntry(String key) {
        return entries.get(key);
    }

    /**
     * True when "scoreMode" is "fields" (ignoring case).
     */
    boolean isFieldsMode() {
        String mode = entries.get(SCORE_MODE);
        return mode != null && MODE_FIELDS.equals(mode.trim().toLowerCase(Locale.ROOT));
    }

    /**
     * The trimmed, non-empty names of "categories", in order.
     */
    List<String> getCategories() {
        List<String> names = new ArrayList<String>();
        String value = entries.get(CATEGORIES);
        if (value != null) {
            for (String name : value.split(",")) {
                if (name.trim().length() > 0) {
                    names.add(name.trim());
                }
            }
        }
        return names;
    }

    @Override
    public String toString() {
        return "SPSSScoringParameter" + entries;
    }
}
