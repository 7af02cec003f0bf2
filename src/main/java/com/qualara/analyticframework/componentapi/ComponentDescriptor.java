package com.qualara.analyticframework.componentapi;

import com.qualara.analyticframework.api.parameters.Parameters;

/**
 * Who a component is (module id and component id), what it is and which parameters it accepts.
 */
public interface ComponentDescriptor {
    String getDescription();

    String getVendor();

    String getCopyright();

    String getVersion();

    Parameters getSupportedParameters();

    String getComponentId();

    String getModuleId();
}
