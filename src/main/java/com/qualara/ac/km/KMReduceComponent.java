/*
 * Runs the reduce side of both jobs. setInputData takes the shared data and the mapper output once
 * after init. getRecordChannels either merges every mapper's LTMapResult into one result for the
 * life table job, or hands the mapper output to the data preparation reducer, with settings parsed
 * against the variable list from the shared data. As in the mapper, every failure leaves the
 * component Failed and surfaces as an ACException.
 */
package com.qualara.ac.km;

import com.qualara.ac.acbase.ACComponentDescriptor;
import com.qualara.ac.acbase.ACConstants;
import com.qualara.ac.acbase.channels.RecordChannelHelper;
import com.qualara.ac.acbase.parameter.MutableParameters;
import com.qualara.ac.acbase.parameter.ParamParser;
import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.acbase.mr.ACMapReduceUtils;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.aclifetime.dp.mr.DPMapReduceFactory;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.km.lifetable.LTMapResult;
import com.qualara.ac.km.settings.SettingParser;
import com.qualara.ac.km.settings.Settings;
import com.qualara.ac.km.settings.SupportedParameters;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.TraversableBuilder;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.analyticframework.componentapi.AnalyticComponent;
import com.qualara.analyticframework.componentapi.ComponentContext;
import com.qualara.analyticframework.componentapi.ComponentDescriptor;
import com.qualara.analyticframework.componentapi.componenttype.RecordProducer;

import java.io.DataInput;

/**
 * The reducer of the non-parametric distributions: it merges the data preparation summaries, or
 * the life table counts of the mappers into one LTMapResult over all intervals.
 */
public class KMReduceComponent implements AnalyticComponent, RecordProducer {

    private ACConstants.State state = ACConstants.State.Loaded;
    private MutableParameters parameters;
    /**
     * Compared with LIFETABLE_JOB to choose between merging interval counts and the data
     * preparation reduce.
     */
    private String jobName;
    /**
     * The last channel not named redSharedDataChannel; both branches of getRecordChannels read it.
     */
    private RecordChannel mapResults = null;
    private DataInput sharedData = null;

    @Override
    public ComponentDescriptor getDescriptor() {
        return new ACComponentDescriptor("lta", "km_reduce", "Kaplan-Meier and life table reducer",
                SupportedParameters.getSupportedParameters());
    }

    @Override
    public void init(ComponentContext context, Parameters params) {
        parameters = new MutableParameters(params);
        jobName = ParamParser.getParser(parameters).getString("jobName");
        state = ACConstants.State.Initialized;
    }

    @Override
    public void setInputContainers(TraversableBuilder<ContainerChannel> inputContainers) {
    }

    @Override
    public void setInputData(TraversableBuilder<RecordChannel> inputData) {
        // Acts only right after init; later calls change nothing.
        if (state != ACConstants.State.Initialized) {
            return;
        }
        state = ACConstants.State.Running;
        // All channels are taken as built, without the custom channel filter the mapper applies.
        Traversable<RecordChannel> channels = inputData.build();
        while (channels.hasNext()) {
            RecordChannel channel = channels.next();
            if ("redSharedDataChannel".equals(channel.getName())) {
                // Only the first record is read as the serialized shared data.
                sharedData = ACSerializationUtils.createDataInput(channel.getRecordIterator().next());
            } else {
                mapResults = channel;
            }
        }
    }

    @Override
    public Traversable<? extends RecordChannel> getRecordChannels() {
        try {
            if (KMDirector.LIFETABLE_JOB.equals(jobName)) {
                // Starts empty, so its index maps are built from the first mapper result and later
                // results are remapped onto them by value.
                LTMapResult merged = new LTMapResult();
                // Chunked custom records are filtered out of the stream before each record is
                // deserialized.
                RecordIterator it = RecordChannelHelper.filterOutCustomRecordIteratorMultiChunks(
                        mapResults.getRecordIterator());
                while (it.hasNext()) {
                    // Each mapper result carries only its own interval, and merging sets the
                    // combined result back to all intervals.
                    merged.merge(ACSerializationUtils.readObject(LTMapResult.class, it.next()));
                }
                return DPMapReduceFactory.single(RecordChannelHelper.generateCustomRecordChannelMultiChunks(
                        "LTReduceResults", ACMapReduceUtils.createResults("LT", (ACSerializable) merged)));
            }
            // The data preparation reducer gets the variable list as its shared data.
            VarList varList = ACSerializationUtils.readObjectDirect(VarList.class, sharedData);
            Settings settings = new Settings();
            // Settings are parsed against the variable list from shared data, because the reducer
            // has no data model of its own.
            SettingParser.parse(settings, parameters, varList);
            return DPMapReduceFactory.createReduceOutput(parameters, settings, varList, null, mapResults, null);
        } catch (ACException e) {
            state = ACConstants.State.Failed;
            throw e;
        } catch (RuntimeException e) {
            state = ACConstants.State.Failed;
            // Non-AC runtime failures are wrapped as an unknown error after marking the component
            // Failed.
            throw new ACException(e, ACMessages.UNKNOWN_ERROR);
        }
    }

    @Override
    public void cancel() {
        state = ACConstants.State.Canceled;
    }

    @Override
    public void release() {
    }
}
