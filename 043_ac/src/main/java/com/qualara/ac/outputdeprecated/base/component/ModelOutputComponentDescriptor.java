package com.qualara.ac.outputdeprecated.base.component;

import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.componentapi.ComponentDescriptor;

public class ModelOutputComponentDescriptor implements ComponentDescriptor
{
    @Override
    public String getDescription()
    {
        return "Model Output Component";
    }

    @Override
    public String getVendor()
    {
        return "Example Analytics";
    }

    @Override
    public String getCopyright()
    {
        return "(c) Copyright Example Analytics 2016";
    }

    @Override
    public String getVersion()
    {
        return "1.0.0.0";
    }

    /**
     * modelType, the artifacts to write and the locale of their texts.
     */
    @Override
    public Parameters getSupportedParameters()
    {
        return new Parameters(Parameter.makeStringParam("modelType", ""), Parameter.makeStringParam("locale", "en_US"));
    }

    @Override
    public String getComponentId()
    {
        return "statsJson_";
    }

    @Override
    public String getModuleId()
    {
        return "output";
    }
}
