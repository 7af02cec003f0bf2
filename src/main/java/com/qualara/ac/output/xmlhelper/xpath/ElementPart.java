package com.qualara.ac.output.xmlhelper.xpath;

import java.util.Map;

/**
 * A step naming an element; "*" matches any element.
 */
public class ElementPart extends XPathPart {

    public ElementPart(String part) {
        super(part);
    }

    public boolean isMatch(String localName, Map<String, String> attrs) {
        return "*".equals(getPart()) || getPart().equals(localName);
    }
}
