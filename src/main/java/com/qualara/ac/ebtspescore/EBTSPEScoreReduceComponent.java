/*
 * Runs the reducer side of pattern scoring. The framework passes the parameters in init, the model
 * container in setInputContainers and the record channels in setInputData. getRecordChannels must
 * come after these calls: it parses the model, builds the setting from the parameters and that
 * model, and wraps the input records into one output channel. The model is read as required, so a
 * missing container or model entry makes getRecordChannels throw. cancel and release do nothing.
 */
package com.qualara.ac.ebtspescore;

import com.qualara.ac.acbase.ACComponentDescriptor;
import com.qualara.ac.acbase.ACSerializationUtils;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.ebtspescore.base.PatternXMLParse;
import com.qualara.ac.ebtspescore.mr.OutputFactory;
import com.qualara.ac.ebtspescore.mr.RedSharedData;
import com.qualara.ac.ebtspescore.setting.ParamParser;
import com.qualara.ac.ebtspescore.setting.Setting;
import com.qualara.ac.ebtspescore.setting.SupportedParameter;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.TraversableBuilder;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.ContainerIterator;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.commons.AFUtils;
import com.qualara.analyticframework.componentapi.AnalyticComponent;
import com.qualara.analyticframework.componentapi.ComponentContext;
import com.qualara.analyticframework.componentapi.ComponentDescriptor;
import com.qualara.analyticframework.componentapi.componenttype.RecordProducer;

/**
 * Reducer-side component of pattern scoring: reads the pattern model from its input container
 * and finds the patterns of each entity in the records it gets, grouped by entity and ordered by
 * time (ReducerProcess).
 */
public class EBTSPEScoreReduceComponent implements AnalyticComponent, RecordProducer {
    private Parameters parameters;
    private ReadableContainer readCont;
    private RecordChannel input;
    private VarList varList;

    @Override
    public ComponentDescriptor getDescriptor() {
        // The module id and component id here must equal the ones ExecPlan uses for its reduce
        // stream and reducer target, ebtspe and score_reducer.
        return new ACComponentDescriptor("ebtspe", "score_reducer", "EBTSPE score reducer component",
                SupportedParameter.getSupportedParameters());
    }

    @Override
    public void init(ComponentContext context, Parameters parameters) {
        this.parameters = parameters;
    }

    @Override
    public void setInputContainers(TraversableBuilder<ContainerChannel> inputContainers) {
        // Only the first container of the first channel is taken. With no container, readCont
        // stays null and the required model parse fails later.
        Traversable<ContainerChannel> channels = inputContainers.build();
        if (channels.hasNext()) {
            ContainerIterator it = channels.next().getContainerIterator();
            if (it.hasNext()) {
                readCont = it.next();
            }
        }
    }

    @Override
    public void setInputData(TraversableBuilder<RecordChannel> inputData) {
        Traversable<RecordChannel> channels = inputData.build();
        while (channels.hasNext()) {
            RecordChannel channel = channels.next();
            // This channel carries the serialized RedSharedData that ExecPlan publishes under the
            // same name; only its first record is read, to get the VarList. Every other channel is
            // taken as the record input, so with several of them the last one wins.
            if ("redSharedDataChannel".equals(channel.getName())) {
                varList = ACSerializationUtils.readObject(RedSharedData.class, channel.getRecordIterator().next())
                        .getVarList();
            } else {
                input = channel;
            }
        }
    }

    @Override
    public Traversable<? extends RecordChannel> getRecordChannels() {
        // headerOnly is false so the patterns are read too, and required is true so a missing
        // model throws instead of giving no patterns. The model is parsed before the setting
        // because ParamParser reads it.
        PatternXMLParse xmlParser = new PatternXMLParse(readCont, varList, false, true);
        Setting setting = new ParamParser(parameters).parse(xmlParser);
        return AFUtils.toTraversable(new RecordChannel[] { OutputFactory.buildReducerOutput(setting, input, varList,
                xmlParser) });
    }

    @Override
    public void cancel() {
    }

    @Override
    public void release() {
    }
}
