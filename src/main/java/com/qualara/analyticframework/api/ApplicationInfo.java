package com.qualara.analyticframework.api;

/**
 * Names the application running the analysis, as model files record it.
 */
public interface ApplicationInfo {
    String getName();

    String getVersion();
}
