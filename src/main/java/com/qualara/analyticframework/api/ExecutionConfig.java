package com.qualara.analyticframework.api;

import com.qualara.analyticframework.directorrunner.PluginProvider;

/**
 * How a stream executor finds the directors and components it runs.
 */
public abstract class ExecutionConfig {
    public abstract PluginProvider getDirectorProvider();
}
