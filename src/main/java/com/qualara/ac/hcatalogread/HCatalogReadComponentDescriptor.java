/*
 * Supplies fixed strings that identify and describe the component to the framework; the component
 * id and the module id are the same value, and nothing here varies with configuration.
 */
package com.qualara.ac.hcatalogread;

import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.componentapi.ComponentDescriptor;

/**
 * Component descriptor.
 */
public class HCatalogReadComponentDescriptor implements ComponentDescriptor
{
    @Override
    public String getComponentId()
    {
        return "hcatalogread"; //$NON-NLS-1$
    }

    @Override
    public String getModuleId()
    {
        return "hcatalogread"; //$NON-NLS-1$
    }

    @Override
    public String getDescription()
    {
        return "HCatalog read component"; //$NON-NLS-1$
    }

    @Override
    public String getVendor()
    {
        return "IBM"; //$NON-NLS-1$
    }

    @Override
    public String getCopyright()
    {
        return "(c) Copyright IBM Corp. 2012"; //$NON-NLS-1$
    }

    @Override
    public Parameters getSupportedParameters()
    {
        // Returns null, so the descriptor declares no supported parameters.
        return null;
    }

    @Override
    public String getVersion()
    {
        return "0.0.0"; //$NON-NLS-1$
    }
}
