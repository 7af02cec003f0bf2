package com.qualara.ac.output.xmlhelper.xpath;

/**
 * One step of an XPath, as written.
 */
public class XPathPart {
    private final String part;

    public XPathPart(String part) {
        this.part = part;
    }

    public String getPart() {
        return part;
    }

    @Override
    public String toString() {
        return part;
    }
}
