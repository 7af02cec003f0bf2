package com.qualara.datamodel;

/**
 * Measurement level of a field.
 */
public enum Measure implements XmlNamed {
    CONTINUOUS("continuous"),
    /** unordered categories */
    NOMINAL("nominal"),
    /** ordered categories */
    ORDINAL("ordinal"),
    /** two categories, one of them the true value */
    FLAG("flag"),
    /** categories of unspecified kind */
    DISCRETE("discrete"),
    /** values with no analytic meaning (ids, blobs) */
    TYPELESS("typeless"),
    /** measurement level not known */
    UNKNONWN("unknown");

    private final String xmlName;

    private Measure(String xmlName) {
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
     * "categorical" (NOMINAL), "set" (NOMINAL), "range" (CONTINUOUS), "scale" (CONTINUOUS). Returns
     * null for null or unknown text.
     */
    public static Measure fromString(String text) {
        Measure result = XmlSupport.parseEnum(Measure.class, text);
        if (result == null && text != null) {
            String key = XmlSupport.normalize(text);
            if (key.equals("categorical") || key.equals("set"))
                result = NOMINAL;
            else if (key.equals("range") || key.equals("scale"))
                result = CONTINUOUS;
        }
        return result;
    }
}
