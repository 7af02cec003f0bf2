package com.qualara.ac.srf.extractstats.xmlUtils;

import java.io.InputStream;

/**
 *         This class is the abstract class of xml parser
 *         You should not use this class directly
 */
public abstract class AbstractXMLStreamParser {
    protected String xmlFilePath;

    public String copyright() {
        return "Copyright Example Company 2011";
    }

    protected InputStream inputStream;

    /**
     * Implementations read from getInputStream(), which must be set first, normally through
     * parseXML(InputStream).
     */
    public abstract AbstractXML parseXML();

    /**
     * Stores the stream and delegates to parseXML(). The stream is not closed here, so the caller
     * still owns it.
     */
    public AbstractXML parseXML(InputStream inputStream) {
        this.inputStream = inputStream;
        return parseXML();
    }

    public void setXmlFilePath(String xmlFilePath) {
        this.xmlFilePath = xmlFilePath;
    }

    public String getXmlFilePath() {
        return xmlFilePath;
    }

    public InputStream getInputStream() {
        return inputStream;
    }

}
