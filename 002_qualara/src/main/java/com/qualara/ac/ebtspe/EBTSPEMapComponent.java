package com.qualara.ac.ebtspe;

import com.qualara.ac.acbase.ACComponentDescriptor;
import com.qualara.ac.acbase.ACSerializationUtils;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.VarListHelper;
import com.qualara.ac.ebtspe.base.Constant;
import com.qualara.ac.ebtspe.base.JobShareData;
import com.qualara.ac.ebtspe.mr.mapper.MapOutputRecordChannel;
import com.qualara.ac.ebtspe.mr.mapper.OutputFactory;
import com.qualara.ac.ebtspe.setting.ParameterParser;
import com.qualara.ac.ebtspe.setting.Setting;
import com.qualara.ac.ebtspe.setting.SupportedParameter;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.TraversableBuilder;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.commons.AFUtils;
import com.qualara.analyticframework.componentapi.AnalyticComponent;
import com.qualara.analyticframework.componentapi.ComponentContext;
import com.qualara.analyticframework.componentapi.ComponentDescriptor;
import com.qualara.analyticframework.componentapi.componenttype.RecordProducer;

/**
 * The EBTSPE mapper: passes on, for the job in its parameters, the records whose fields hold
 * valid values, cut down to the fields the job needs and laid out for its grouping
 * (MapOutputRecordChannel).
 */
public class EBTSPEMapComponent implements AnalyticComponent, RecordProducer {
    private Parameters parameters;
    private JobShareData jobShareData;
    private RecordChannel input;

    @Override
    public ComponentDescriptor getDescriptor() {
        return new ACComponentDescriptor(Constant.MODULE_ID, Constant.MAPPER_COMPONENT_ID,
                Constant.MAPPER_COMPONENT_DESCRIPTION, SupportedParameter.getSupportedParameters());
    }

    @Override
    public void init(ComponentContext context, Parameters parameters) {
        this.parameters = parameters;
    }

    @Override
    public void setInputContainers(TraversableBuilder<ContainerChannel> inputContainers) {
    }

    @Override
    public void setInputData(TraversableBuilder<RecordChannel> inputData) {
        Traversable<RecordChannel> channels = inputData.build();
        while (channels.hasNext()) {
            RecordChannel channel = channels.next();
            if ("mapSharedDataChannel".equals(channel.getName())) {
                jobShareData = ACSerializationUtils.readObject(JobShareData.class,
                        channel.getRecordIterator().next());
            } else {
                input = channel;
            }
        }
    }

    @Override
    public Traversable<? extends RecordChannel> getRecordChannels() {
        VarList varList = jobShareData.getVarList();
        Setting setting = new Setting();
        new ParameterParser(setting, parameters, varList).parse();
        return AFUtils.toTraversable(new RecordChannel[] { new MapOutputRecordChannel(
                OutputFactory.getSortConfig(setting, varList.size()), input, jobShareData, setting,
                VarListHelper.createVarList(input.getDataModel())) });
    }

    @Override
    public void cancel() {
    }

    @Override
    public void release() {
    }
}
