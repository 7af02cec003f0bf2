/*
 * Holds one extender/name/value entry attached to a data field. It also defines string constants
 * for the extension names "measure" and "storageType" and for the values each may carry.
 */
package com.qualara.ac.output.xmldata.pmml.dictionary;

import com.qualara.ac.output.xmldata.copyright.Copyright;

@Copyright
public class DataFieldExtension {
    /**
     * These two match the name a DataField keys its extension map by, so they can be passed to
     * getDataFieldExtension.
     */
    public static final String MEASUREEXT = "measure";
    public static final String STORAGEEXT = "storageType";
    /**
     * Measure values. Several of them equal storage values ("integer", "string", "timestamp",
     * "unknown"), so check the extension's name before comparing its value.
     */
    public static final String MEASUREEXT_DISCRETE = "discrete";
    public static final String MEASUREEXT_FLAG = "flag";
    public static final String MEASUREEXT_INTEGER = "integer";
    public static final String MEASUREEXT_ORDEREDSET = "orderedset";
    public static final String MEASUREEXT_RANGE = "range";
    public static final String MEASUREEXT_SET = "set";
    public static final String MEASUREEXT_STRING = "string";
    public static final String MEASUREEXT_TIMESTAMP = "timestamp";
    public static final String MEASUREEXT_TYPELESS = "typeless";
    public static final String MEASUREEXT_UNKNOWN = "unknown";
    /**
     * Storage values, expected when the name is STORAGEEXT.
     */
    public static final String STORAGEEXT_DATE = "date";
    public static final String STORAGEEXT_INTEGER = "integer";
    public static final String STORAGEEXT_REAL = "real";
    public static final String STORAGEEXT_STRING = "string";
    public static final String STORAGEEXT_TIME = "time";
    public static final String STORAGEEXT_TIMESTAMP = "timestamp";
    public static final String STORAGEEXT_UNKNOWN = "unknown";

    /**
     * All three fields stay null until set, and nothing here checks name or value against the
     * constants.
     */
    private String extender;
    private String name;
    private String value;

    /**
     * @return extender
     */
    public String getExtender() {
        return extender;
    }

    /**
     * @param extender
     */
    public void setExtender(String extender) {
        this.extender = extender;
    }

    /**
     * @return name
     */
    public String getName() {
        return name;
    }

    /**
     * @param name
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * @return value
     */
    public String getValue() {
        return value;
    }

    /**
     * @param value
     */
    public void setValue(String value) {
        this.value = value;
    }
}
