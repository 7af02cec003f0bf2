package com.qualara.datamodel;

/**
 * Whether a field holds single values or lists (ListVal) of values.
 */
public enum Structure implements XmlNamed {
    /** one value per record */
    PRIMITIVE("primitive"),
    /** a ListVal per record */
    LIST("list");

    private final String xmlName;

    private Structure(String xmlName) {
        this.xmlName = xmlName;
    }

    /**
     * The spelling used in the data model XML.
     */
    public String xmlName() {
        return xmlName;
    }

    /**
     * Parses the XML spelling or the constant name, ignoring case, blanks, '_' and '-'. Returns
     * null for null or unknown text.
     */
    public static Structure fromString(String text) {
        return XmlSupport.parseEnum(Structure.class, text);
    }
}
