package com.qualara.ac.acbase;

import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.componentapi.ComponentDescriptor;

/**
 * The descriptor of an analytic component: its module id and component id (by which the
 * framework finds it), a description and its supported parameters; vendor, copyright and version
 * are those of the analytic components (ACConstants).
 */
public class ACComponentDescriptor implements ComponentDescriptor {

    private final String moduleId;
    private final String componentId;
    private final String description;
    private final Parameters supportedParameters;

    /**
     * @param supportedParameters the parameters the component accepts; null for none
     */
    public ACComponentDescriptor(String moduleId, String componentId, String description,
            Parameters supportedParameters) {
        this.moduleId = moduleId;
        this.componentId = componentId;
        this.description = description;
        this.supportedParameters = supportedParameters == null ? new Parameters() : supportedParameters;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public String getVendor() {
        return ACConstants.VENDOR;
    }

    @Override
    public String getCopyright() {
        return ACConstants.COPYRIGHT;
    }

    @Override
    public String getVersion() {
        return ACConstants.VERSION;
    }

    @Override
    public Parameters getSupportedParameters() {
        return supportedParameters;
    }

    @Override
    public String getComponentId() {
        return componentId;
    }

    @Override
    public String getModuleId() {
        return moduleId;
    }

    @Override
    public String toString() {
        return moduleId + "/" + componentId;
    }
}
