/*
 * Reduces one map-reduce job of the parametric regression, selected by the jobName parameter that
 * init reads. setInputData splits the inputs into an optional shared-data channel and the map
 * results, and getRecordChannels then produces the output. Data preparation jobs are delegated to
 * DPMapReduceFactory. The other jobs either run a Reducer or fold serialized Mergeable results,
 * and emit them as one PRMReduceResults channel. The calls must come in the order init,
 * setInputData, getRecordChannels, and any failure during reduction sets the state to Failed.
 */
package com.qualara.ac.paramregresmodel;

import com.qualara.ac.acbase.ACComponentDescriptor;
import com.qualara.ac.acbase.ACConstants;
import com.qualara.ac.acbase.channels.RecordChannelHelper;
import com.qualara.ac.acbase.mr.ACMapReduceUtils;
import com.qualara.ac.acbase.parameter.MutableParameters;
import com.qualara.ac.acbase.parameter.ParamParser;
import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.aclifetime.dp.mr.DPMapReduceFactory;
import com.qualara.ac.aclifetime.dp.mr.TimePointsCollector;
import com.qualara.ac.aclifetime.dp.mr.recurrent.DPRecurrentReducer;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.VarListHelper;
import com.qualara.ac.acmapreduce.Mergeable;
import com.qualara.ac.acmapreduce.Reducer;
import com.qualara.ac.paramregresmodel.base.enums.MapReduceJob;
import com.qualara.ac.paramregresmodel.comphess.HessianResult;
import com.qualara.ac.paramregresmodel.dp.PRMRecurrentRecordProducer;
import com.qualara.ac.paramregresmodel.goodness.MESurResult;
import com.qualara.ac.paramregresmodel.initparam.InitParamReducer;
import com.qualara.ac.paramregresmodel.initparam.Residual;
import com.qualara.ac.paramregresmodel.mr.PRMMapReduceFactory;
import com.qualara.ac.paramregresmodel.repLL.RepLLReducer;
import com.qualara.ac.paramregresmodel.settings.PRMSettings;
import com.qualara.ac.paramregresmodel.settings.SettingParser;
import com.qualara.ac.paramregresmodel.settings.SupportedParameters;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.TraversableBuilder;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.analyticframework.componentapi.AnalyticComponent;
import com.qualara.analyticframework.componentapi.ComponentContext;
import com.qualara.analyticframework.componentapi.ComponentDescriptor;
import com.qualara.analyticframework.componentapi.componenttype.RecordProducer;

import java.io.DataInput;
import java.util.Map;

/**
 * The reducer of the parametric regression jobs: it merges the mappers' data preparation
 * summaries, start-value statistics (and fits the least squares start values), squared
 * residuals, reported log-likelihoods, Hessians or goodness-of-fit counts, as the job in the
 * parameters says.
 */
public class PRMReduceComponent implements AnalyticComponent, RecordProducer {

    /**
     * Moves from Loaded to Initialized in init and to Running on the first setInputData; cancel
     * sets Canceled.
     */
    private ACConstants.State state = ACConstants.State.Loaded;
    private MutableParameters parameters;
    /**
     * Stays UNKNOWN without init, and getRecordChannels then throws INTERNAL_ERROR from its
     * default branch.
     */
    private MapReduceJob job = MapReduceJob.UNKNOWN;
    /**
     * If more than one non-shared channel arrives, the last one read wins.
     */
    private RecordChannel mapResults = null;
    /**
     * Remains null when no shared channel, or an empty one, is given; the reducers are then handed
     * null.
     */
    private DataInput sharedData = null;

    @Override
    public ComponentDescriptor getDescriptor() {
        return new ACComponentDescriptor("lta", "prm_reduce", "PRM reducer",
                SupportedParameters.getSupportedParameters());
    }

    @Override
    public void init(ComponentContext context, Parameters params) {
        parameters = new MutableParameters(params);
        job = MapReduceJob.fromString(ParamParser.getParser(parameters).getString("jobName"));
        state = ACConstants.State.Initialized;
    }

    @Override
    public void setInputContainers(TraversableBuilder<ContainerChannel> inputContainers) {
    }

    @Override
    public void setInputData(TraversableBuilder<RecordChannel> inputData) {
        // Input is taken only once, after init; a second call, or one made after cancel, is
        // ignored.
        if (state != ACConstants.State.Initialized) {
            return;
        }
        state = ACConstants.State.Running;
        Traversable<RecordChannel> channels = inputData.build();
        while (channels.hasNext()) {
            RecordChannel channel = channels.next();
            if ("redSharedDataChannel".equals(channel.getName())) {
                RecordIterator it = channel.getRecordIterator();
                // Only the first record of the shared channel is deserialized; any further records
                // are not read.
                if (it.hasNext()) {
                    sharedData = ACSerializationUtils.createDataInput(it.next());
                }
            } else {
                // Any channel other than the shared one counts as map output; for data
                // preparation, its name decides the path below.
                mapResults = channel;
            }
        }
    }

    @Override
    public Traversable<? extends RecordChannel> getRecordChannels() {
        try {
            if (job == MapReduceJob.DATA_PREP || job == MapReduceJob.DATA_PREP_SUMMARY) {
                // Without a subject field the data preparation reducer only merges the mappers'
                // summaries and needs no settings beyond that. With one, the mappers pass the
                // records on (channel DPRecords, with their data model) and the reducer checks and
                // summarizes each subject's records, which needs the settings.
                PRMSettings settings = new PRMSettings();
                // These stay null on the summary-only path, where the channel is not DPRecords.
                VarList varList = null;
                TimePointsCollector collector = null;
                if ("DPRecords".equals(mapResults.getName())) {
                    varList = VarListHelper.createVarList(mapResults.getDataModel(), parameters);
                    SettingParser.parse(settings, parameters, varList);
                    collector = PRMMapReduceFactory.createCollector(parameters, settings, null);
                    // A DATA_PREP_SUMMARY job on DPRecords skips this return and only builds the
                    // summary output below.
                    if (job == MapReduceJob.DATA_PREP) {
                        // After the summary, the subjects' records the later jobs read.
                        return DPMapReduceFactory.single(DPRecurrentReducer.createRecordChannel(settings, varList,
                                mapResults, new PRMRecurrentRecordProducer(varList, settings, null)));
                    }
                }
                // The subject reducer parses its own data preparation settings, as the PRM's.
                MutableParameters dpParameters = new MutableParameters(parameters);
                // The componentType PRM is set only on the copy that goes to the data preparation
                // reducer.
                dpParameters.setParameter(Parameter.makeStringParam("componentType", "PRM"));
                return DPMapReduceFactory.createReduceOutput(dpParameters, settings, varList, sharedData, mapResults,
                        collector);
            }
            // Every branch below fills this map, or else throws.
            Map<String, ACSerializable> results;
            switch (job) {
            case INITVALUE:
                // Unlike the plain merges, these two jobs run a full Reducer, which also uses the
                // parameters and the shared data.
                results = reduce(new InitParamReducer());
                break;
            case COMP_REPORTLL:
                results = reduce(new RepLLReducer());
                break;
            case INITVALUESCALE:
                results = merge(Residual.class);
                break;
            case COMP_HESS:
            // Both job types produce HessianResult records and are merged the same way.
            case COMP_RLTAFT:
                results = merge(HessianResult.class);
                break;
            case MODEL_EVAL_BIN:
            case MODEL_EVAL_SURVIVE:
                results = merge(MESurResult.class);
                break;
            default:
                // Reached for UNKNOWN and for any job not listed, such as a missing or
                // unrecognized jobName.
                throw new ACException(ACMessages.INTERNAL_ERROR);
            }
            // Whatever the job, the output is one channel of multi-chunk custom records named
            // PRMReduceResults.
            return DPMapReduceFactory.single(
                    RecordChannelHelper.generateCustomRecordChannelMultiChunks("PRMReduceResults", results));
        } catch (ACException e) {
            state = ACConstants.State.Failed;
            // An ACException is rethrown unchanged. Any other exception, including a null
            // mapResults when no map channel arrived, is wrapped below as UNKNOWN_ERROR.
            throw e;
        } catch (Exception e) {
            state = ACConstants.State.Failed;
            throw new ACException(e, ACMessages.UNKNOWN_ERROR);
        }
    }

    private RecordIterator mapRecords() {
        return RecordChannelHelper.filterOutCustomRecordIteratorMultiChunks(mapResults.getRecordIterator());
    }

    private Map<String, ACSerializable> reduce(Reducer reducer) {
        // The reducer has to be initialized before it merges, and it receives the shared data read
        // in setInputData.
        reducer.initReducer(parameters, null, sharedData);
        reducer.mergeMapperResults(mapRecords());
        return reducer.getReduceResults();
    }

    @SuppressWarnings("unchecked")
    private <T extends ACSerializable & Mergeable<T>> Map<String, ACSerializable> merge(Class<T> type) {
        // The first record read becomes the accumulator and each later one is merged into it; for
        // records A, B, C this gives merged = A, then A.merge(B), then A.merge(C).
        T merged = null;
        RecordIterator it = mapRecords();
        while (it.hasNext()) {
            T result = ACSerializationUtils.readObject(type, it.next());
            if (merged == null) {
                merged = result;
            } else {
                merged.merge(result);
            }
        }
        // With no map records at all there is nothing to return, so this is reported as a channel
        // error instead of an empty result.
        if (merged == null) {
            throw new ACException(ACMessages.RECORD_CHANNEL_ERROR);
        }
        // The single merged object is stored under the key "0". The cast has to go through
        // Map<String, ?>, because Java does not cast directly between differently parameterized
        // map types.
        return (Map<String, ACSerializable>) (Map<String, ?>) ACMapReduceUtils.createResults("0", merged);
    }

    @Override
    public void cancel() {
        // Marks the component Canceled only; no work that is already running is stopped.
        state = ACConstants.State.Canceled;
    }

    @Override
    public void release() {
    }
}
