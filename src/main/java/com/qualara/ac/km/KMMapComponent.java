/*
 * Runs the map side of both jobs. init reads the job name, and setInputData takes the shared data
 * and the record stream once. getRecordChannels then either counts the records into life table
 * intervals with LTMapper (life table job) or summarizes them with a Kaplan-Meier or life table
 * time points collector (data preparation job). Each failure marks the component Failed and leaves
 * as an ACException.
 */
package com.qualara.ac.km;

import com.qualara.ac.acbase.ACComponentDescriptor;
import com.qualara.ac.acbase.ACConstants;
import com.qualara.ac.acbase.channels.RecordChannelHelper;
import com.qualara.ac.acbase.parameter.MutableParameters;
import com.qualara.ac.acbase.parameter.ParamParser;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.aclifetime.dp.enums.AlgorithmType;
import com.qualara.ac.aclifetime.dp.mr.DPMapReduceFactory;
import com.qualara.ac.aclifetime.dp.mr.TimePointsCollector;
import com.qualara.ac.aclifetime.dp.mr.km.KMTimePointsCollector;
import com.qualara.ac.aclifetime.dp.mr.km.LTTimePointsCollector;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.VarListHelper;
import com.qualara.ac.km.lifetable.LTMapper;
import com.qualara.ac.km.settings.SettingParser;
import com.qualara.ac.km.settings.Settings;
import com.qualara.ac.km.settings.SupportedParameters;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.TraversableBuilder;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.analyticframework.commons.AFUtils;
import com.qualara.analyticframework.componentapi.AnalyticComponent;
import com.qualara.analyticframework.componentapi.ComponentContext;
import com.qualara.analyticframework.componentapi.ComponentDescriptor;
import com.qualara.analyticframework.componentapi.componenttype.RecordProducer;

import java.io.DataInput;

/**
 * The mapper of the non-parametric distributions: in the data preparation job it summarizes its
 * records with the Kaplan-Meier or life table collector, in the life table job it counts them
 * into the intervals (LTMapper).
 */
public class KMMapComponent implements AnalyticComponent, RecordProducer {

    private ACConstants.State state = ACConstants.State.Loaded;
    private MutableParameters parameters;
    /**
     * Set by the director for each job; only LIFETABLE_JOB selects the interval counting branch.
     */
    private String jobName;
    private RecordIterator dataIter = null;
    private VarList varList = null;
    /**
     * Stays null when no shared data channel arrives, for example in data preparation, whose plan
     * gets no shared data.
     */
    private DataInput sharedData = null;

    @Override
    public ComponentDescriptor getDescriptor() {
        return new ACComponentDescriptor("lta", "km_map", "Kaplan-Meier and life table mapper",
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
        // Acts only right after init, so inputs are taken once and any later call is ignored.
        if (state != ACConstants.State.Initialized) {
            return;
        }
        state = ACConstants.State.Running;
        // Custom record channels are left out before the named and data channels are sorted.
        Traversable<RecordChannel> channels = AFUtils.filterOutCustomRecordChannels(inputData);
        while (channels.hasNext()) {
            RecordChannel channel = channels.next();
            if ("mapSharedDataChannel".equals(channel.getName())) {
                // Only the first record of the shared data channel is read; it holds the whole
                // serialized shared data.
                sharedData = ACSerializationUtils.createDataInput(channel.getRecordIterator().next());
            } else {
                // With several data channels, the last one seen supplies both the records and the
                // variable list.
                dataIter = channel.getRecordIterator();
                varList = VarListHelper.createVarList(channel.getDataModel(), parameters);
            }
        }
    }

    @Override
    public Traversable<? extends RecordChannel> getRecordChannels() {
        try {
            if (KMDirector.LIFETABLE_JOB.equals(jobName)) {
                LTMapper mapper = new LTMapper();
                // The mapper gets the data preparation's shared data, from which it takes what it
                // needs to sort records into intervals and strata.
                mapper.initMapper(parameters, varList, sharedData);
                mapper.processRecords(dataIter);
                // The mapper's results go out as one custom multi-chunk channel named
                // LTMapResults.
                return DPMapReduceFactory.single(RecordChannelHelper.generateCustomRecordChannelMultiChunks(
                        "LTMapResults", mapper.getMapperResults()));
            }
            Settings settings = new Settings();
            // Settings are parsed again here, so the algorithm comes from the parameters,
            // including the value the director resolved from AUTO.
            SettingParser.parse(settings, parameters, varList);
            TimePointsCollector collector = settings.getAlgorithmType() == AlgorithmType.LIFETABLE
                    ? new LTTimePointsCollector(settings) : new KMTimePointsCollector(settings);
            return DPMapReduceFactory.createMapOutput(parameters, settings, varList, sharedData, null, dataIter,
                    collector);
        } catch (ACException e) {
            state = ACConstants.State.Failed;
            throw e;
        } catch (RuntimeException e) {
            state = ACConstants.State.Failed;
            // Other runtime failures are wrapped as an unknown error so callers see only
            // ACExceptions.
            throw new ACException(e, ACMessages.UNKNOWN_ERROR);
        }
    }

    @Override
    public void cancel() {
        // Only records the cancellation; work already begun in getRecordChannels is not
        // interrupted.
        state = ACConstants.State.Canceled;
    }

    @Override
    public void release() {
    }
}
