package com.qualara.analyticframework.directorapi;

import com.qualara.analyticframework.api.parameters.Parameters;

/**
 * Who a director is (module id and director id), what it is and which parameters it accepts.
 */
public interface DirectorDescriptor {
    String getDescription();

    String getVendor();

    String getCopyright();

    String getVersion();

    Parameters getSupportedParameters();

    String getDirectorId();

    String getModuleId();
}
