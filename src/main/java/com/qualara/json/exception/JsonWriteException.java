package com.qualara.json.exception;

/**
 * Writing JSON failed: the underlying writer failed, or the calls did not make well-formed JSON
 * (a field name outside an object, a value where a field name is due, closing what is not open).
 * Unchecked, so writing code can pass it up without declaring it.
 */
public class JsonWriteException extends RuntimeException {

    private static final long serialVersionUID = -3329101570914398210L;

    public JsonWriteException() {
        super();
    }

    public JsonWriteException(String message) {
        super(message);
    }

    public JsonWriteException(String message, Throwable cause) {
        super(message, cause);
    }
}
