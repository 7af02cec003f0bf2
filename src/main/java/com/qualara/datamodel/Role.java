package com.qualara.datamodel;

/**
 * Role of a field in an analysis.
 */
public enum Role implements XmlNamed {
    /** predictor */
    INPUT("input"),
    TARGET("target"),
    /** both input and target */
    BOTH("both"),
    /** splits records into training/testing/validation */
    PARTITION("partition"),
    /** separate models per value */
    SPLIT("split"),
    /** frequency weight */
    FREQ_WEIGHT("freqWeight"),
    /** record identifier */
    RECORD_ID("recordId"),
    /** not used */
    NONE("none");

    private final String xmlName;

    private Role(String xmlName) {
        this.xmlName = xmlName;
    }

    /**
     * The spelling used in the data model XML.
     */
    public String xmlName() {
        return xmlName;
    }

    /**
     * Parses the XML spelling or the constant name, ignoring case, blanks, '_' and '-'; also accepts
     * "in" (INPUT), "out" (TARGET), "frequencyWeight" (FREQ_WEIGHT), "id" (RECORD_ID). Returns null
     * for null or unknown text.
     */
    public static Role fromString(String text) {
        Role result = XmlSupport.parseEnum(Role.class, text);
        if (result == null && text != null) {
            String key = XmlSupport.normalize(text);
            if (key.equals("in"))
                result = INPUT;
            else if (key.equals("out"))
                result = TARGET;
            else if (key.equals("frequencyweight"))
                result = FREQ_WEIGHT;
            else if (key.equals("id"))
                result = RECORD_ID;
        }
        return result;
    }
}
