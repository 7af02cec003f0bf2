/*
 * Adapts the HCatalog reader to the analytic framework as both a record producer and a container
 * producer. init stores the configuration and container service and builds a schema producer.
 * setInputData then creates the single record channel from the first input channel's data model
 * and that schema. getRecordChannels hands out the record channel, and getContainerChannel returns
 * a container channel holding the schema. init must run before setInputData or
 * getContainerChannel, since both use the schema producer it creates.
 */
package com.qualara.ac.hcatalogread;

import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.TraversableBuilder;
import com.qualara.analyticframework.api.container.ContainerService;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.parameters.values.StructParamValue;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.componentapi.AnalyticComponent;
import com.qualara.analyticframework.componentapi.ComponentContext;
import com.qualara.analyticframework.componentapi.ComponentDescriptor;
import com.qualara.analyticframework.componentapi.componenttype.ContainerProducer;
import com.qualara.analyticframework.componentapi.componenttype.RecordProducer;
import com.qualara.datamodel.DataModel;

import java.util.Properties;

public class HCatalogReadComponent implements AnalyticComponent, ContainerProducer, RecordProducer
{
    /**
     * Stays null until setInputData runs; getRecordChannels hands out whatever value it holds when
     * next is called.
     */
    private HCatalogReadRecordChannel recordChannel = null;

    /** The container service. */
    private ContainerService containerService;

    /** The configuration (needs to be stored during init method). */
    private Properties configuration = null;
    
    /**
     * Built in init from the configuration; supplies the schema to the record channel and to every
     * container channel.
     */
    private HCatalogSchemaProducer schemaProducer = null;

    @Override
    public ComponentDescriptor getDescriptor()
    {
        return new HCatalogReadComponentDescriptor();
    }

    @Override
    public void init(ComponentContext context, Parameters parameters)
    {
        // With null parameters the configuration stays null, and both the schema producer and the
        // record channel receive null.
        if (parameters != null)
        {
            this.configuration = new StructParamValue(parameters).getRawValue();
        }
        containerService = context.getContainerService();
        schemaProducer = new HCatalogSchemaProducer(configuration);
    }

    @Override
    public void setInputContainers(TraversableBuilder<ContainerChannel> inputContainers)
    {
    }

    @Override
    public void setInputData(TraversableBuilder<RecordChannel> inputData)
    {
        Traversable<RecordChannel> it = inputData.build();
        DataModel dataModel = null;

        // Only the first input channel's data model is used; with no input channels the record
        // channel gets a null model.
        if (it.hasNext())
        {
            dataModel = it.next().getDataModel();
        }

        recordChannel = new HCatalogReadRecordChannel(configuration, dataModel, schemaProducer.getHCatSchema());
    }

    @Override
    public void release()
    {
    }

    @Override
    public void cancel()
    {
    }

    @Override
    public Traversable<? extends RecordChannel> getRecordChannels()
    {
        return new Traversable<RecordChannel>()
        {
            // Each returned Traversable yields exactly one element, the current record channel,
            // and then reports no more.
            boolean more = true;

            @Override
            public boolean hasNext()
            {
                return more;
            }

            @Override
            public RecordChannel next()
            {
                more = false;
                return recordChannel;
            }
        };
    }

    @Override
    public ContainerChannel getContainerChannel()
    {
        // Builds a new container channel on every call, around the schema the schema producer
        // returns at that moment.
        return new HCatalogReadContainerChannel(containerService, schemaProducer.getHCatSchema());
    }
}
