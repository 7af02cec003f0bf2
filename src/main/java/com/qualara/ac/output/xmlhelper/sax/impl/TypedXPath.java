package com.qualara.ac.output.xmlhelper.sax.impl;

import com.qualara.ac.output.xmlhelper.xpath.XPath;

/**
 * A path and the class its element is read into.
 */
public class TypedXPath {
    private final XPath path;
    private final Class<?> type;

    public TypedXPath(XPath path, Class<?> type) {
        this.path = path;
        this.type = type;
    }

    public XPath getPath() {
        return path;
    }

    public Class<?> getType() {
        return type;
    }
}
