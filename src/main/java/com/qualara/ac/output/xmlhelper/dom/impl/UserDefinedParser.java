package com.qualara.ac.output.xmlhelper.dom.impl;

import org.w3c.dom.Element;

/**
 * Builds one object from its element, for classes the default binding cannot read.
 */
public interface UserDefinedParser<T> {
    T process(Element element);
}
