package com.qualara.ac.output.xmlhelper.sax;

import com.qualara.ac.output.xmlhelper.exception.XMLParserException;

import java.io.Reader;

/**
 * Reads an XML document into a new instance of a class whose setters name its elements.
 */
public interface SaxParser {
    <T> T process(Reader xmlReader, Class<T> clazz) throws XMLParserException;
}
