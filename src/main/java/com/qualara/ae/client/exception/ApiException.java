package com.qualara.ae.client.exception;

/**
 * A call of the engine's client API failed.
 */
public class ApiException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public ApiException(String message) {
        super(message);
    }
}
