package com.qualara.datamodel;

/**
 * Geometry held by a geospatial field, with GeoJSON spellings. A POINT is a list of two
 * coordinates; the other types nest such points in lists.
 */
public enum GeometryType implements XmlNamed {
    POINT("Point"),
    MULTIPOINT("MultiPoint"),
    LINESTRING("LineString"),
    MULTILINESTRING("MultiLineString"),
    POLYGON("Polygon"),
    MULTIPOLYGON("MultiPolygon");

    private final String xmlName;

    private GeometryType(String xmlName) {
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
    public static GeometryType fromString(String text) {
        return XmlSupport.parseEnum(GeometryType.class, text);
    }
}
