package com.qualara.analyticframework.api.listeners;

/**
 * Marks a listener that follows the progress of a run.
 */
public interface ProgressListener extends ExecutionListener {
}
