package com.qualara.analyticframework.directorrunner;

import com.qualara.analyticframework.componentapi.AnalyticComponent;
import com.qualara.analyticframework.directorapi.ExecutionDirector;

/**
 * Finds directors and components by module id and id; each call returns a new instance, or null
 * when none is known.
 */
public interface PluginProvider {
    ExecutionDirector getDirector(String moduleId, String directorId);

    AnalyticComponent getComponent(String moduleId, String componentId);
}
