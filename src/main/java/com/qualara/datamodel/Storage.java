package com.qualara.datamodel;

/**
 * How a field's values are stored: the DataVal type its records carry (INT as IntVal, REAL as
 * RealVal, DATE/TIME/TIMESTAMP as DateVal/TimeVal/TimestampVal, STRING as StringVal).
 */
public enum Storage implements XmlNamed {
    /** whole numbers, IntVal */
    INT("integer"),
    /** floating point numbers, RealVal */
    REAL("real"),
    /** text, StringVal */
    STRING("string"),
    /** days since 1970-01-01, DateVal */
    DATE("date"),
    /** seconds since midnight, TimeVal */
    TIME("time"),
    /** seconds since 1970-01-01 00:00 UTC, TimestampVal */
    TIMESTAMP("timestamp"),
    /** storage not known */
    UNKNOWN("unknown");

    private final String xmlName;

    private Storage(String xmlName) {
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
     * "int" (INT), "long" (INT), "double" (REAL), "float" (REAL), "number" (REAL), "text" (STRING),
     * "datetime" (TIMESTAMP). Returns null for null or unknown text.
     */
    public static Storage fromString(String text) {
        Storage result = XmlSupport.parseEnum(Storage.class, text);
        if (result == null && text != null) {
            String key = XmlSupport.normalize(text);
            if (key.equals("int") || key.equals("long"))
                result = INT;
            else if (key.equals("double") || key.equals("float"))
                result = REAL;
            else if (key.equals("number"))
                result = REAL;
            else if (key.equals("text"))
                result = STRING;
            else if (key.equals("datetime"))
                result = TIMESTAMP;
        }
        return result;
    }
}
