/*
 * Gives the EBTS mapper and reducer their common plumbing. init must run first to keep the
 * parameters, then setInputData sorts the incoming channels: the channel named sharedChannel is
 * decoded into jobShareData, and any other channel becomes input. parseSetting depends on both
 * steps, since it reads the parameters and the variable list from jobShareData.
 */
package com.qualara.ac.ebtspe;

import com.qualara.ac.acbase.ACComponentDescriptor;
import com.qualara.ac.acbase.ACSerializationUtils;
import com.qualara.ac.ebtspe.base.Constant;
import com.qualara.ac.ebtspe.base.JobShareData;
import com.qualara.ac.ebtspe.setting.ParameterParser;
import com.qualara.ac.ebtspe.setting.Setting;
import com.qualara.ac.ebtspe.setting.SupportedParameter;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.TraversableBuilder;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.componentapi.AnalyticComponent;
import com.qualara.analyticframework.componentapi.ComponentContext;
import com.qualara.analyticframework.componentapi.ComponentDescriptor;
import com.qualara.analyticframework.componentapi.componenttype.RecordProducer;

/**
 * What the EBTSPE mapper and reducer share: the parameters, the share data of the job (read from
 * the channel of the given name) and the input records.
 */
abstract class JobComponent implements AnalyticComponent, RecordProducer {
    private final String componentId;
    private final String description;
    /**
     * Compared by exact equality with each input channel's name to find the one carrying the job
     * share data.
     */
    private final String sharedChannel;
    protected Parameters parameters;
    protected JobShareData jobShareData;
    protected RecordChannel input;

    JobComponent(String componentId, String description, String sharedChannel) {
        this.componentId = componentId;
        this.description = description;
        this.sharedChannel = sharedChannel;
    }

    @Override
    public ComponentDescriptor getDescriptor() {
        return new ACComponentDescriptor(Constant.MODULE_ID, componentId, description,
                SupportedParameter.getSupportedParameters());
    }

    @Override
    public void init(ComponentContext context, Parameters parameters) {
        this.parameters = parameters;
    }

    /**
     * Container inputs are ignored; only record channels are read.
     */
    @Override
    public void setInputContainers(TraversableBuilder<ContainerChannel> inputContainers) {
    }

    @Override
    public void setInputData(TraversableBuilder<RecordChannel> inputData) {
        Traversable<RecordChannel> channels = inputData.build();
        // Every channel is visited, so input ends up as the last non-shared channel if more than
        // one arrives.
        while (channels.hasNext()) {
            RecordChannel channel = channels.next();
            if (sharedChannel.equals(channel.getName())) {
                // Only the first record of the shared channel is decoded, so that channel must
                // carry at least one record.
                jobShareData = ACSerializationUtils.readObject(JobShareData.class,
                        channel.getRecordIterator().next());
            } else {
                input = channel;
            }
        }
    }

    /** The settings of the job, with the fields of the share data. */
    protected Setting parseSetting() {
        Setting setting = new Setting();
        // The parser fills the new setting in place from the parameters and the job's variable
        // list, so jobShareData must already be set.
        new ParameterParser(setting, parameters, jobShareData.getVarList()).parse();
        return setting;
    }

    @Override
    public void cancel() {
    }

    @Override
    public void release() {
    }
}
