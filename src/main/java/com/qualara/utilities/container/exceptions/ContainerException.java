package com.qualara.utilities.container.exceptions;

/**
 * Unchecked failure of a container operation. The reason says which step failed; the cause, when
 * there is one, is the underlying I/O or zip error.
 */
public class ContainerException extends RuntimeException {

    private static final long serialVersionUID = 4861920235711536045L;

    /**
     * The container step that failed. Each reason carries an English description used as the
     * start of the exception message.
     */
    public enum Reason {
        CANNOT_OPEN_CONTAINER("Cannot open container"), //$NON-NLS-1$
        CANNOT_CREATE_CONTAINER("Cannot create container"), //$NON-NLS-1$
        CANNOT_CLOSE_CONTAINER("Cannot close container"), //$NON-NLS-1$
        CANNOT_READ_ENTRY("Cannot read container entry"), //$NON-NLS-1$
        CANNOT_CREATE_ENTRY("Cannot create container entry"), //$NON-NLS-1$
        CANNOT_WRITE_ENTRY("Cannot write container entry"), //$NON-NLS-1$
        CANNOT_READ_METADATA("Cannot read container metadata"), //$NON-NLS-1$
        CANNOT_WRITE_METADATA("Cannot write container metadata"), //$NON-NLS-1$
        INVALID_STATE("Invalid container state"); //$NON-NLS-1$

        private final String description;

        private Reason(String description) {
            this.description = description;
        }

        public String getDescription() {
            return description;
        }
    }

    private final Reason reason;

    public ContainerException(Reason reason) {
        super(reason.getDescription());
        this.reason = reason;
    }

    public ContainerException(Reason reason, String detail) {
        super(reason.getDescription() + ": " + detail); //$NON-NLS-1$
        this.reason = reason;
    }

    /**
     * The message is the reason's description followed by the cause's message, when it has one.
     */
    public ContainerException(Reason reason, Throwable cause) {
        super(cause == null || cause.getMessage() == null ? reason.getDescription()
                : reason.getDescription() + ": " + cause.getMessage(), cause); //$NON-NLS-1$
        this.reason = reason;
    }

    public ContainerException(Reason reason, String detail, Throwable cause) {
        super(reason.getDescription() + ": " + detail, cause); //$NON-NLS-1$
        this.reason = reason;
    }

    public Reason getReason() {
        return reason;
    }
}
