/*
 * Drives an output component through the framework lifecycle. init creates the container writer,
 * message pool, parameters and subclass settings. setInputContainers collects every container of
 * the first input channel, and setInputData keeps the first record channel if there is one. The
 * first getContainerChannel call after init runs the pipeline (subclass container handler, stats
 * JSON generator, ExportContainerWriter) and returns a channel over the writer's containers.
 * progress and state are shared across these steps, and the pipeline runs only while state is
 * Initialized.
 */
package com.qualara.ac.outputdeprecated.base.component;

import com.qualara.ac.acbase.ACConstants;
import com.qualara.ac.accode.ACMessageService;
import com.qualara.ac.outputdeprecated.base.MessagePool;
import com.qualara.ac.outputdeprecated.base.OutputSettingBase;
import com.qualara.ac.outputdeprecated.base.StatsJsonGenerator;
import com.qualara.ac.outputdeprecated.base.impl.MessagePoolImpl;
import com.qualara.ac.outputdeprecated.common.LocalizationProcessorBase;
import com.qualara.ac.outputdeprecated.common.OutputContainerWriter;
import com.qualara.ac.outputdeprecated.common.ResourceLoaderBase;
import com.qualara.ac.outputdeprecated.common.TableGenerator;
import com.qualara.ac.outputdeprecated.common.exception.OutputMessageException;
import com.qualara.ac.outputdeprecated.common.i18n.as.OutputMessages;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.TraversableBuilder;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.ContainerIterator;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.componentapi.AnalyticComponent;
import com.qualara.analyticframework.componentapi.ComponentContext;
import com.qualara.analyticframework.componentapi.componenttype.ContainerProducer;
import com.qualara.utilities.control.Progressable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
*
* Base component for ASC output component, which outputs json to the output container.
* Control flow is described as follows:
* <p>
* <ol>
* <li> Inherit this class, instantiate different sub-components.
* <li> Instantiate data container handler to extract a table from the container.
* <li> Instantite {@link StatsJsonGenerator} to convert the table to json format which used by front-end
* <li> Write the json to the export container ({@link OutputContainerWriter} builds the container).
* </ol>
* 
*/

public abstract class OutputComponent implements AnalyticComponent, ContainerProducer, Progressable
{
    /**
     * Created in init and read by getContainerChannel, so init must run first.
     */
    private OutputContainerWriter containerWriter;
    protected List<ReadableContainer> containerList;
    protected MessagePool messagePool;
    protected RecordChannel recordChannel;
    protected Parameters parameters;
    protected OutputSettingBase settings;

    /**
     * Rises in steps: 0.1 after init, 0.2 after the input containers are read, 0.3 and 0.5 inside
     * handle, and 1.0 once the JSON is written.
     */
    protected float progress = 0.0f;
    /**
     * Stays Loaded until init sets Initialized. The first getContainerChannel call moves it to
     * Running, so later calls skip handle and only return the written containers. cancel sets
     * Canceled, which keeps handle from running if it has not started.
     */
    private ACConstants.State state = ACConstants.State.Loaded;
    
    @Override
    public void cancel()
    {
        state = ACConstants.State.Canceled;
    }

    @Override
    public float getProgress()
    {
        return progress;
    }

    @Override
    public ContainerChannel getContainerChannel()
    {
        if (state == ACConstants.State.Initialized)
        {
            state = ACConstants.State.Running;
            handle();
        }

        // Taken once per call, and every iterator the returned channel hands out shares this one
        // iterator, so the containers can be walked only once per getContainerChannel call.
        final List<ReadableContainer> containerList = containerWriter.getContainers();
        final Iterator<ReadableContainer> iter = containerList.iterator();


        // Create ContainerChannel to return.
        ContainerChannel channel = new ContainerChannel()
        {
            @Override
            public String getName()
            {
                return getContainerChannelName();
            }

            @Override
            public ContainerIterator getContainerIterator()
            {
                ContainerIterator containerIterator = new ContainerIterator()
                {
                    @Override
                    public boolean hasNext()
                    {
                        return iter.hasNext();
                    }

                    @Override
                    public ReadableContainer next()
                    {
                        return iter.next();
                    }

                    @Override
                    public float getProgress()
                    {
                        return 0;
                    }
                };
                return containerIterator;
            }
        };
        return channel;
    }

    @Override
    public void init(ComponentContext context, Parameters parameters)
    {
        containerWriter = new OutputContainerWriter(context.getContainerService());
        messagePool = new MessagePoolImpl(new ACMessageService(context.getMessageService()));
        this.parameters = new Parameters(parameters);
        // parseParameters builds settings only when none exist, so a second init call keeps the
        // first settings.
        this.settings = parseParameters(this.parameters);
        progress = 0.1f;
        state = ACConstants.State.Initialized;
    }

    @Override
    public void release()
    {
    }

    @Override
    public void setInputContainers(TraversableBuilder<ContainerChannel> containerChannelBuilder)
    {
        Traversable<ContainerChannel> containerChannels = containerChannelBuilder.build();
        // A missing input channel is an error. Only the first channel is read, and all its
        // containers are pulled into containerList at once.
        if (!containerChannels.hasNext())
        {
            throw new OutputMessageException(OutputMessages.Container_Missing);
        }
        ContainerChannel containerChannel = containerChannels.next();
        ContainerIterator containers = containerChannel.getContainerIterator();
        containerList = new ArrayList<ReadableContainer>();
        while (containers.hasNext())
        {
            containerList.add(containers.next());
        }
        progress = 0.2f;

    }

    @Override
    public void setInputData(TraversableBuilder<RecordChannel> dataChannelBuilder)
    {
        // Record input is optional: recordChannel stays null when no builder or channel is given,
        // and that null is passed on to the JSON generator.
        if (dataChannelBuilder != null)
        {
            Traversable<RecordChannel> traversChannel = dataChannelBuilder.build();
            if (traversChannel != null && traversChannel.hasNext())
                recordChannel = traversChannel.next();
        }
    }
    
    protected abstract StatsJsonGenerator getStatsJsonGenerator();
    
    protected abstract InputContainerHandler getInputContainerHandler();
    
    protected abstract LocalizationProcessorBase getLocalizationProcessor();
    
    protected abstract OutputSettingBase genSetting();
    
    protected abstract ResourceLoaderBase getResourceLoader();
    
    protected abstract String getExportContainerName();
    
    protected abstract String getContainerChannelName();

    /**
     * Needs containerList from setInputContainers. The subclass handler turns the containers into
     * the generator's input, and the generator builds the JSON string.
     */
    private void handle()
    {
        TableGenerator tableGen = new TableGenerator(getLocalizationProcessor(), getResourceLoader());
        progress = 0.3F;
        String statsJson = getStatsJsonGenerator().getStatsJson(tableGen, getInputContainerHandler().handle(containerList), recordChannel);
        progress = 0.5F;
        ExportContainerWriter.write(containerWriter, statsJson, getExportContainerName());
        progress = 1.0f;

    }
    
    /**
     * Creates the settings lazily through genSetting and parses the parameters into them;
     * genSetting must not return null.
     */
    private OutputSettingBase parseParameters(Parameters params)
    {
        if (settings == null)
        {
            //get settings based on the sub-component
            settings = genSetting();
            settings.parse(params);
        }
        return settings;
    }
    
}
