/*
 * Stand-in for the native component-framework engine (com.qualara.ae.componentframework) behind
 * the legacy components, which is not part of this code base and no registry serves. Written
 * from what this program calls.
 */
package com.qualara.ae.componentframework.exception;

/**
 * A failure of the component framework; a failure of the hosted component is its cause.
 */
public class ComponentFrameworkException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public ComponentFrameworkException(String message) {
        super(message);
    }

    public ComponentFrameworkException(String message, Throwable cause) {
        super(message, cause);
    }
}
