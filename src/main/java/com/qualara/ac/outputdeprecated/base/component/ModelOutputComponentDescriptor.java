/*
 * Describes the model output component to the framework: its descriptive strings, its component
 * and module ids, and the parameters it accepts.
 */
package com.qualara.ac.outputdeprecated.base.component;

import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.componentapi.ComponentDescriptor;
import com.qualara.analyticframework.componentapi.expectedparams.AnyStructParam;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectListParam;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectParam;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectStringParam;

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
        // Only artifacts and locale are passed a third argument, true. The locale string parameter
        // carries the default "en_US", and artifacts takes a list of arbitrary structures.
        return new Parameters(new ExpectParam("modelType", new ExpectStringParam()),
                new ExpectParam("artifacts", new ExpectListParam(new AnyStructParam()), true),
                new ExpectParam("locale", new ExpectStringParam("en_US"), true));
    }

    @Override
    public String getComponentId()
    {
        // The component id ends in an underscore, and the module id "output" matches the container
        // channel name that ModelOutputComponent returns.
        return "statsJson_";
    }

    @Override
    public String getModuleId()
    {
        return "output";
    }
}
