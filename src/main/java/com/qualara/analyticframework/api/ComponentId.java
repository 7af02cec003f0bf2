package com.qualara.analyticframework.api;

/**
 * Names a component by the module that holds it and its id within the module.
 */
public interface ComponentId {
    String getModuleId();

    String getComponentId();
}
