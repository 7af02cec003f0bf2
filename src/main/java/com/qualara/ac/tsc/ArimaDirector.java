/*
 * Runs one pass of the arima time series component through the director interfaces. setDataModel
 * stores the data model, setContainers parses the input containers, init builds the variable list
 * and settings from both, and getExecutionPlan returns a plan and moves the state to Running.
 * postAnalyze sorts the returned record channels by name, merges serialized StatsManager objects
 * for the main and predictor results, and exports model, statistics and split containers. The
 * state field gates each phase: postAnalyze works only while Running, and getContainerChannel
 * offers the exported containers only after export sets Finished.
 */
package com.qualara.ac.tsc;

import com.qualara.ac.acbase.ACConstants;
import com.qualara.ac.acbase.ACDirectorDescriptor;
import com.qualara.ac.acbase.channels.RecordChannelHelper;
import com.qualara.ac.acbase.parameter.MutableParameters;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.ACMessageService;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.VarListHelper;
import com.qualara.ac.actimeseries.meta.TSDPOutput;
import com.qualara.ac.tsc.base.ContainerParser;
import com.qualara.ac.tsc.base.TSUtils;
import com.qualara.ac.tsc.forecast.StatsManager;
import com.qualara.ac.tsc.mapreduce.PlanFactory;
import com.qualara.ac.tsc.settings.ArimaSettings;
import com.qualara.ac.tsc.settings.ParameterParser;
import com.qualara.ac.tsc.settings.SupportedParameters;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.ContainerIterator;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.analyticframework.directorapi.ContainerConsumerDirector;
import com.qualara.analyticframework.directorapi.ContainerProducerDirector;
import com.qualara.analyticframework.directorapi.DataModelConsumer;
import com.qualara.analyticframework.directorapi.DirectorContext;
import com.qualara.analyticframework.directorapi.DirectorDescriptor;
import com.qualara.analyticframework.directorapi.DirectorExecutionResults;
import com.qualara.analyticframework.directorapi.IterativeExecutionDirector;
import com.qualara.analyticframework.directorapi.plans.ExecutionPlan;
import com.qualara.datamodel.DataModel;
import com.qualara.datarecord.Record;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class ArimaDirector implements IterativeExecutionDirector,
        ContainerConsumerDirector, DataModelConsumer, ContainerProducerDirector {
    private static final Logger log = Logger.getLogger(ArimaDirector.class);
    /**
     * Lifecycle marker: Loaded, then Initialized by init, Running by getExecutionPlan, Finished by
     * export, or Failed when postAnalyze throws.
     */
    private ACConstants.State state = ACConstants.State.Loaded;
    private DirectorContext context;
    private MutableParameters parameters;
    /**
     * Set once the main results have been merged; finished reports it, and no code clears it.
     */
    private boolean mrDone = false;
    // configured
    private DataModel dataModel;
    private VarList varList;
    private ContainerChannel containerChannel;
    private TSDPOutput tsdpOutput;
    // derived
    private ArimaSettings settings;
    /**
     * Accumulator for the main results: the first deserialized StatsManager is kept and each later
     * one is merged into it.
     */
    private StatsManager statsManager;
    /**
     * Same accumulation for predictorModelsRecordChannel, handed to every exporter alongside the
     * main stats.
     */
    private StatsManager statsManagerPredictors;
    private List<ReadableContainer> outputContainers;
    /**
     * Created by setContainers and closed by export.
     */
    private ContainerParser containerParser;

    @Override
    public DirectorDescriptor getDescriptor() {
        return new ACDirectorDescriptor("tsc", "arima",
                "director component of arima component of time series engine",
                SupportedParameters.getArimaSupportedParameters());
    }

    /**
     * Builds a new plan on every call, without checking mrDone, and switches to Running;
     * postAnalyze returns null in any other state, so this must come first.
     */
    @Override
    public ExecutionPlan getExecutionPlan() {
        // always produce an execution plan
        ExecutionPlan execPlan = PlanFactory.createMultiExecutionPlan(settings,
                parameters, containerChannel, varList);
        // mark as running so that postAnalyze processes the results
        state = ACConstants.State.Running;
        return execPlan;
    }

    /**
     * Reads dataModel and tsdpOutput, which only setDataModel and setContainers assign, so both
     * setters must run before init for the variable list and parser to receive them.
     */
    @Override
    public void init(Parameters in, DirectorContext context) {
        parameters = new MutableParameters(in);
        this.context = context;
        // Parse the parameters and setup to go!
        varList = VarListHelper.createVarList(dataModel, parameters);
        settings = new ArimaSettings();
        settings.setMessageService(new ACMessageService(context
                .getMessageService(), true));
        ParameterParser parser = new ParameterParser(varList, tsdpOutput);
        parser.parseArima(settings, parameters);
        state = ACConstants.State.Initialized;
    }

    /**
     * Messages and predictor models are digested during the loop, but the status and main-result
     * iterators are held until the loop ends. Codes are therefore digested first, and export,
     * which digestResults triggers, sees the merged predictor stats whatever order the channels
     * arrive in. Returns null unless Running, and returns the input unchanged when no
     * scoreRecordChannel arrives.
     */
    @Override
    public DirectorExecutionResults postAnalyze(
            DirectorExecutionResults iterationResults) {
        try {
            if (state != ACConstants.State.Running) {
                return null;
            }
            final DirectorExecutionResults.Result.ResultType dataType = DirectorExecutionResults.Result.ResultType.DATA;
            DirectorExecutionResults.Result outputRecords = null;
            Iterator<DirectorExecutionResults.Result> itResults = iterationResults.iterator();
            // An empty result set fails the run rather than leaving the state at Running.
            if (!itResults.hasNext()) {
                state = ACConstants.State.Failed;
                if (log.isEnabledFor(Level.ERROR)) {
                    log.error("no reducer result in postAnalyze()");
                }
                throw new ACException(ACMessages.RECORD_CHANNEL_ERROR);
            }
            RecordIterator iteratorCodes = null;
            RecordIterator iteratorResults = null;
            while (itResults.hasNext()) {
                DirectorExecutionResults.Result result = itResults.next();
                // Results of any other type are skipped.
                if (result.getType() == dataType) {
                    RecordChannel recChannel = result.asRecordChannel();
                    String channelName = recChannel.getName();
                    RecordIterator iterator = recChannel.getRecordIterator();
                    // If both the map and the reduce channel arrive, the later one replaces the
                    // earlier, so only one of them is digested.
                    if (channelName.equals("mapResultsChannel") ||
                            channelName.equals("redResultsChannel")) {
                        // process the stats
                        iteratorResults = iterator;
                    } else if (channelName
                            .equals("messagesRecordChannel")) {
                        TSUtils.digestMessages(iterator, settings);
                    } else if (channelName.equals("statusRecordChannel")) {
                        // process the status ( return codes )
                        iteratorCodes = iterator;
                    } else if (channelName.equals("scoreRecordChannel")) {
                        // process the output record channel, which represents
                        // the completion of the appending of scores
                        outputRecords = result;
                    } else if (channelName.equals("predictorModelsRecordChannel")) {
                        // process the predictors of the model
                        digestPredictorResults(iterator);
                    }
                }
            }
            if (iteratorCodes != null) {
                TSUtils.digestCodes(iteratorCodes, settings, varList);
            }
            if (iteratorResults != null) {
                // this will trigger the exports, etc.
                digestResults(iteratorResults);
            }
            // When scores arrived, only that result is passed back; the other channels were
            // consumed here.
            if (outputRecords != null) {
                iterationResults = new DirectorExecutionResults(
                        new DirectorExecutionResults.Result[] {outputRecords});
            }
        } catch (ACException e) {
            // Both handlers mark Failed before throwing, and other exceptions are wrapped so
            // callers only see ACException.
            state = ACConstants.State.Failed;
            if (log.isEnabledFor(Level.ERROR)) {
                log.error("Error occured while post analyzing: " + e);
            }
            throw e;
        } catch (Exception e) {
            state = ACConstants.State.Failed;
            if (log.isEnabledFor(Level.ERROR)) {
                log.error("Unknown error occured while post analyzing: " + e);
            }
            throw new ACException(e, ACMessages.UNKNOWN_ERROR);
        }
        return iterationResults;
    }

    /**
     * Header and footer records are filtered out, and each remaining record is deserialized into a
     * StatsManager and folded into statsManager; for records A, B and C the result is A with B and
     * then C merged in. mrDone is set and export runs even when no record remains, in which case
     * statsManager keeps its prior value, which is null on first use.
     */
    private void digestResults(RecordIterator iterator) {
        // filter it of the headers /footers
        RecordIterator iter = RecordChannelHelper
                .filterOutCustomRecordIteratorMultiChunks(iterator);
        while (iter.hasNext()) {
            Record rec = iter.next();
            StatsManager stats = ACSerializationUtils
                    .readObject(StatsManager.class, rec);
            if (statsManager == null) {
                statsManager = stats;
            } else {
                statsManager.merge(stats);
            }
        }
        // mark it as done
        mrDone = true;
        if (mrDone) {
            // export in terms of sets
            export();
        }
    }

    /**
     * Same merge as digestResults, but into statsManagerPredictors, with no flag set and no
     * export.
     */
    private void digestPredictorResults(RecordIterator iterator) {
        // filter it of the headers /footers
        RecordIterator iter = RecordChannelHelper
                .filterOutCustomRecordIteratorMultiChunks(iterator);
        while (iter.hasNext()) {
            Record rec = iter.next();
            StatsManager stats = ACSerializationUtils
                    .readObject(StatsManager.class, rec);
            if (statsManagerPredictors == null) {
                statsManagerPredictors = stats;
            } else {
                statsManagerPredictors.merge(stats);
            }
        }
    }

    /**
     * Starts a fresh output list. PMML is written when model export is on, the statistics XML is
     * added unless only a scoring model is wanted, and split JSON is written when split field
     * indices exist. Ends in Finished, which getContainerChannel requires.
     */
    private void export() {
        outputContainers = new ArrayList<ReadableContainer>(2);
        if (settings.isExportModels()) {
            TSUtils.exportPMML(context.getContainerService(), outputContainers,
                    statsManager, settings, context.getApplicationInfo(),
                    dataModel, containerParser, statsManagerPredictors);
            if (settings.isBuildScoringModelOnly() == false) {
                TSUtils.exportStatXML(context.getContainerService(),
                        outputContainers, statsManager, settings, parameters,
                        dataModel, statsManagerPredictors);
            }
        }
        // Closed only after exportPMML, which receives the parser.
        containerParser.close();
        // A null or empty index array both skip the split export.
        if (settings.getSplitFieldIndex() != null
                && settings.getSplitFieldIndex().length > 0) {
            TSUtils.exportSplitJson(context.getContainerService(),
                    outputContainers, statsManager, settings,
                    statsManagerPredictors);
        }

        // to indicate that the result stats and records are done
        state = ACConstants.State.Finished;
    }

    @Override
    public void setDataModel(DataModel dataModel) {
        this.dataModel = dataModel;
    }

    /**
     * Parses the entire input container iterator at once, so tsdpOutput is ready before init runs.
     */
    @Override
    public void setContainers(ContainerChannel containerChannel) {
        this.containerChannel = containerChannel;
        containerParser = new ContainerParser();
        ContainerIterator containerIter = containerChannel
                .getContainerIterator();
        containerParser.parse(containerIter);
        tsdpOutput = containerParser.getTsdpOutput();
    }

    @Override
    public boolean finished() {
        return mrDone;
    }

    @Override
    public int getNumIterationsHint() {
        return 1;
    }

    /**
     * Returns null before Finished, and also when export produced no containers.
     */
    @Override
    public ContainerChannel getContainerChannel() {
        if (ACConstants.State.Finished == state) {
            if (outputContainers.size() == 0) {
                return null;
            }
            // The iterator is created once with the channel, so repeated getContainerIterator
            // calls share it and hand out each container only once.
            return new ContainerChannel() {
                private Iterator<ReadableContainer> iter = outputContainers
                        .iterator();
                private int contIterCount = 0;

                @Override
                public ContainerIterator getContainerIterator() {
                    return new ContainerIterator() {
                        @Override
                        public boolean hasNext() {
                            return iter.hasNext();
                        }

                        @Override
                        public ReadableContainer next() {
                            contIterCount++;
                            return iter.next();
                        }

                        // Progress follows the count of next calls: 0 before any, 0.1 after the
                        // first, and 1 from the second onward; with three containers it reads 0.1,
                        // 1, 1 after each call.
                        public float getProgress() {
                            switch (contIterCount) {
                                case 0:
                                    return 0;
                                case 1:
                                    return 0.1f;
                                default:
                                    return 1;
                            }
                        }
                    };
                }

                @Override
                public String getName() {
                    return "TSC_Arima_OutputContainerChannel";
                }
            };
        }
        return null;
    }
}
