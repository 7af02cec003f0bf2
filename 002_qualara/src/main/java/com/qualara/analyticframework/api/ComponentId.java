package com.qualara.analyticframework.api;

/**
 * Names a component by the module that holds it and its id within the module.
 */
public class ComponentId {
    private final String moduleId;
    private final String componentId;

    public ComponentId(String moduleId, String componentId) {
        this.moduleId = moduleId;
        this.componentId = componentId;
    }

    public String getModuleId() {
        return moduleId;
    }

    public String getComponentId() {
        return componentId;
    }

    @Override
    public String toString() {
        return moduleId + "/" + componentId;
    }
}
