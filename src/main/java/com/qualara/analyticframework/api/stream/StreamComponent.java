package com.qualara.analyticframework.api.stream;

import com.qualara.analyticframework.api.parameters.Parameters;

/**
 * A component placed in a stream: its id within the stream, the module and component it runs and
 * the parameters it gets. Plans set the fields in an instance initializer.
 */
public class StreamComponent {
    protected String id;
    protected String moduleId;
    protected String componentId;
    protected Parameters parameters;
    /**
     * Keep this component's output records after their first pass, for consumers that read them
     * more than once.
     */
    protected boolean cacheOutput;

    public StreamComponent() {
    }

    public StreamComponent(String id, String moduleId, String componentId, Parameters parameters) {
        this.id = id;
        this.moduleId = moduleId;
        this.componentId = componentId;
        this.parameters = parameters;
    }

    public String getId() {
        return id;
    }

    public String getModuleId() {
        return moduleId;
    }

    public String getComponentId() {
        return componentId;
    }

    public Parameters getParameters() {
        return parameters;
    }

    public boolean isCacheOutput() {
        return cacheOutput;
    }

    @Override
    public String toString() {
        return id + ":" + moduleId + "/" + componentId;
    }
}
