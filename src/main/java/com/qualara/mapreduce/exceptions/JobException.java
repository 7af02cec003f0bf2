package com.qualara.mapreduce.exceptions;

/**
 * A map-reduce job failed, or could not be run or stopped.
 */
public class JobException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public JobException(String message) {
        super(message);
    }

    public JobException(Throwable cause) {
        super(cause);
    }
}
