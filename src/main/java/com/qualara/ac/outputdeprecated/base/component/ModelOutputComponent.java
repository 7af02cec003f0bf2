/*
 * Configures the generic output component for models. ModelContainerHandler turns the input
 * containers into an InputContainer. The stats JSON generator then hands that container, the
 * resolved model type and an artifacts-and-locale setting to the public StatsJsonGenerator. The
 * settings object from genSetting supplies the artifact names and the client locale that
 * outputSetting and the localization processor read. The component names "statsJson" as its export
 * container and "output" as its container channel.
 */
package com.qualara.ac.outputdeprecated.base.component;

import com.qualara.ac.acbase.ParamParser;
import com.qualara.ac.output.base.InputContainer;
import com.qualara.ac.output.common.ModelType;
import com.qualara.ac.output.publicapi.StatsJsonGeneratorInput;
import com.qualara.ac.outputdeprecated.aobase.OutputLocalizationProcessor;
import com.qualara.ac.outputdeprecated.base.OutputSettingBase;
import com.qualara.ac.outputdeprecated.base.StatsJsonGenerator;
import com.qualara.ac.outputdeprecated.common.LocalizationProcessorBase;
import com.qualara.ac.outputdeprecated.common.ResourceLoaderBase;
import com.qualara.ac.outputdeprecated.common.TableGenerator;
import com.qualara.ac.outputdeprecated.common.exception.OutputMessageException;
import com.qualara.ac.outputdeprecated.common.i18n.as.OutputMessages;
import com.qualara.ac.outputdeprecated.common.settings.OutputSettings;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.componentapi.ComponentDescriptor;
import com.qualara.utilities.strings.StringUtils;

/**
 * The output component of a model: it reads the model's PMML and StatXML from its input
 * containers and writes the stats JSON of the outputs the "artifacts" parameter requests, by the
 * output generators of the model type the "modelType" parameter names (a type name such as
 * "spss.generalizedLinearEngine", or a constant such as "GLE").
 */
public class ModelOutputComponent extends OutputComponent
{
    /**
     * A single descriptor instance is shared by every instance of this component.
     */
    private static final ComponentDescriptor DESCRIPTOR = new ModelOutputComponentDescriptor();

    @Override
    public ComponentDescriptor getDescriptor()
    {
        return DESCRIPTOR;
    }

    @Override
    protected StatsJsonGenerator getStatsJsonGenerator()
    {
        return new StatsJsonGenerator()
        {
            @Override
            public String getStatsJson(TableGenerator tableGenerator, InputContainer inputContainer, RecordChannel recordChannel)
            {
                StatsJsonGeneratorInput input = new StatsJsonGeneratorInput();
                // The model type is resolved on each call, so a missing or unknown modelType fails
                // here, before the generator is built.
                input.setModelType(modelType());
                input.setInputContainer(inputContainer);
                input.setOutputSetting(outputSetting());
                com.qualara.ac.output.publicapi.StatsJsonGenerator generator = new com.qualara.ac.output.publicapi.StatsJsonGenerator(input);
                // An input the public generator rejects is reported as an invalid modelType
                // parameter.
                if (!generator.isValid())
                {
                    throw new OutputMessageException(OutputMessages.Parameter_Invalid, "modelType");
                }
                return generator.getStatsJson();
            }
        };
    }

    private ModelType modelType()
    {
        ParamParser parser = ParamParser.getParser(parameters);
        if (!parser.hasParam("modelType"))
        {
            throw new OutputMessageException(OutputMessages.Parameter_Missing, "modelType");
        }
        String name = parser.getString("modelType");
        // ModelType.get is tried first with the full type name; only when it returns null is the
        // name taken as an enum constant through valueOf.
        ModelType type = ModelType.get(name);
        try
        {
            // valueOf throws IllegalArgumentException for a name that is neither a type name nor a
            // constant, and that becomes Parameter_Invalid; only the valueOf call can raise it
            // here.
            return type != null ? type : ModelType.valueOf(name);
        }
        catch (IllegalArgumentException e)
        {
            throw new OutputMessageException(OutputMessages.Parameter_Invalid, "modelType");
        }
    }

    /**
     * The output setting of the public API: {"artifacts":[{"name":..}..],"locale":..}.
     */
    private String outputSetting()
    {
        StringBuilder json = new StringBuilder("{\"artifacts\":[");
        boolean first = true;
        // Only the artifact names are written, in the order of the artifacts map's key set; an
        // empty map gives "artifacts":[].
        for (String name : settings.getArtifacts().keySet())
        {
            // The comma goes before every entry but the first, so the names a and b give
            // [{"name":"a"},{"name":"b"}].
            json.append(first ? "" : ",").append("{\"name\":\"").append(StringUtils.escapeChars(name)).append("\"}");
            first = false;
        }
        return json.append("],\"locale\":\"").append(StringUtils.escapeChars(settings.getClientLocale())).append("\"}").toString();
    }

    @Override
    protected InputContainerHandler getInputContainerHandler()
    {
        return new ModelContainerHandler();
    }

    @Override
    protected LocalizationProcessorBase getLocalizationProcessor()
    {
        return new OutputLocalizationProcessor(settings.getClientLocale());
    }

    @Override
    protected OutputSettingBase genSetting()
    {
        return new OutputSettings();
    }

    @Override
    protected ResourceLoaderBase getResourceLoader()
    {
        return new ResourceLoaderBase();
    }

    @Override
    protected String getExportContainerName()
    {
        return "statsJson";
    }

    @Override
    protected String getContainerChannelName()
    {
        return "output";
    }
}
