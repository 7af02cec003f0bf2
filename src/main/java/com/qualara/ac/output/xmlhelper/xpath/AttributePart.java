package com.qualara.ac.output.xmlhelper.xpath;

/**
 * A step naming an attribute, written "@name".
 */
public class AttributePart extends XPathPart {

    public AttributePart(String part) {
        super(part);
    }

    public String getAttributeName() {
        return getPart().substring(1);
    }
}
