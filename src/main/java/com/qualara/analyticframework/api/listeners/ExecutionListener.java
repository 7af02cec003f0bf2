package com.qualara.analyticframework.api.listeners;

/**
 * Marker for the listeners an execution context hands out.
 */
public interface ExecutionListener {
}
