package com.qualara.ac.output.xmlhelper.exception;

/**
 * A document that could not be read into its classes.
 */
public class XMLParserException extends Exception {
    private static final long serialVersionUID = 1L;

    public XMLParserException(String message) {
        super(message);
    }
}
