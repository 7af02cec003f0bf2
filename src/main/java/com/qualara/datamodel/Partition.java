package com.qualara.datamodel;

/**
 * Which data partition a value of a partition field defines.
 */
public enum Partition implements XmlNamed {
    TRAINING("training"),
    TESTING("testing"),
    VALIDATION("validation");

    private final String xmlName;

    private Partition(String xmlName) {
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
    public static Partition fromString(String text) {
        return XmlSupport.parseEnum(Partition.class, text);
    }
}
