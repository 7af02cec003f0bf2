/*
 * Stand-in for the native component-framework engine (com.qualara.ae.componentframework) behind
 * the legacy components, which is not part of this code base and no registry serves. Written
 * from what this program calls.
 */
package com.qualara.ae.componentframework.exception;

/**
 * A failure an execution reports with a message for the user; a failure of the hosted component
 * is its cause.
 */
public class MessageException extends ComponentFrameworkException {
    private static final long serialVersionUID = 1L;

    public MessageException(String message) {
        super(message);
    }

    public MessageException(String message, Throwable cause) {
        super(message, cause);
    }
}
