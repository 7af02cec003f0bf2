package com.qualara.ac.output.xmlhelper;

import com.qualara.ac.output.xmlhelper.sax.SaxParser;
import com.qualara.ac.output.xmlhelper.sax.impl.SaxParserImpl;

/**
 * Hands out the parsers of the XML helper library.
 */
public class ParserFactory {

    private ParserFactory() {
    }

    public static ParserFactory make() {
        return new ParserFactory();
    }

    public SaxParser getSaxParser() {
        return new SaxParserImpl();
    }
}
