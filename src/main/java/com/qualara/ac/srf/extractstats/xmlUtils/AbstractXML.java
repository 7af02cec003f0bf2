package com.qualara.ac.srf.extractstats.xmlUtils;

/**
 * What a parsed statistics document (StatXML or PMML) holds.
 */
public abstract class AbstractXML {
    public String copyright() {
        return "Copyright Example Company 2011";
    }

    protected String version;
    protected XMLType type;

    public abstract void setVersion(String ver);

    public abstract String getVersion();

    public abstract void setType(XMLType type);

    public abstract XMLType getType();
}
