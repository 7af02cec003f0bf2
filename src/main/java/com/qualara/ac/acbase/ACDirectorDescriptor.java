package com.qualara.ac.acbase;

import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.directorapi.DirectorDescriptor;

/**
 * The descriptor of an analytic director: its module id and director id (by which the framework
 * finds it), a description and its supported parameters; vendor, copyright and version are those
 * of the analytic components (ACConstants).
 */
public class ACDirectorDescriptor implements DirectorDescriptor {

    private final String moduleId;
    private final String directorId;
    private final String description;
    private final Parameters supportedParameters;

    /**
     * @param supportedParameters the parameters the director accepts; null for none
     */
    public ACDirectorDescriptor(String moduleId, String directorId, String description,
            Parameters supportedParameters) {
        this.moduleId = moduleId;
        this.directorId = directorId;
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
    public String getDirectorId() {
        return directorId;
    }

    @Override
    public String getModuleId() {
        return moduleId;
    }

    @Override
    public String toString() {
        return moduleId + "/" + directorId;
    }
}
