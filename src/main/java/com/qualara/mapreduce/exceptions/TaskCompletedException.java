package com.qualara.mapreduce.exceptions;

/**
 * Thrown by a task that has produced all it will produce before reading all its input.
 */
public class TaskCompletedException extends RuntimeException {

    private static final long serialVersionUID = 1L;
}
