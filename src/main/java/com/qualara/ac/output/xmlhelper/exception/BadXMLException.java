/*
 * A checked exception carrying the XMLErrorCodeType it was built with. Its message is that code's
 * fixed text, so callers can branch on the code rather than parse the message.
 */
package com.qualara.ac.output.xmlhelper.exception;

/**
 * One limit that the document being read broke.
 */
public class BadXMLException extends Exception {
    private static final long serialVersionUID = 1L;

    private final XMLErrorCodeType errorCode;

    public BadXMLException(XMLErrorCodeType errorCode) {
        super(errorCode.getErrorMessage());
        this.errorCode = errorCode;
    }

    public XMLErrorCodeType getXMLErrorCodeType() {
        return errorCode;
    }
}
