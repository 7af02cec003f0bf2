/*
 * Four error codes, each with a fixed message stating the limit it names. BadXMLException takes
 * one of these codes and uses that message as its own.
 */
package com.qualara.ac.output.xmlhelper.exception;

/**
 * The limits an XML document is checked against while it is read.
 */
public enum XMLErrorCodeType {
    XML_OVER_LONG_NAMES("An element name is longer than 255 characters."),
    XML_TOO_MANY_ATTRIBUTS("An element has more than 32 attributes."),
    XML_OVER_NESTED_DEPTH("The elements are nested more than 128 levels deep."),
    XML_OVER_LARGE_TEXT_CONTENT("The text content is larger than 131072 characters.");

    private final String errorMessage;

    private XMLErrorCodeType(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
