package com.qualara.analyticframework.api;

import com.qualara.analyticframework.api.listeners.ExecutionListener;

/**
 * What the environment running a stream or director provides: an execution id, path resolution, a
 * random seed, settings and the listener that receives messages.
 */
public abstract class ExecutionContext {
    public abstract String getExecutionId();

    public abstract String resolvePath(String path);

    public abstract int getContextSeed();

    public abstract ContextProperties getProperties();

    public abstract ExecutionListener getExecutionListener();
}
