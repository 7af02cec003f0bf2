/*
 * Runs one pass of the es time series component through the director interfaces. setDataModel and
 * setContainers store the data model and parse the input containers, init derives the variable
 * list and settings from them, and getExecutionPlan returns a PlanFactory uni plan until results
 * have been merged. postAnalyze is accepted only in the Initialized state; it routes result
 * channels by name, merges serialized StatsManager objects, and exports model, statistics and
 * split containers. It then sets Finished, after which getContainerChannel hands those containers
 * out.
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
import com.qualara.ac.tsc.settings.ESSettings;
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

public class ESDirector implements IterativeExecutionDirector, DataModelConsumer,
        ContainerConsumerDirector, ContainerProducerDirector {
    private static final Logger log = Logger.getLogger(ESDirector.class);
    /**
     * Loaded, then Initialized by init, Finished by export, or Failed on a postAnalyze error;
     * getExecutionPlan never changes it.
     */
    private ACConstants.State state = ACConstants.State.Loaded;
    private DirectorContext context;
    private MutableParameters parameters;
    /**
     * Set when the map results are merged; it stops further plans and is what finished reports.
     */
    private boolean mrDone = false;
    // configured
    private DataModel dataModel;
    private VarList varList;
    private ContainerChannel containerChannel;
    private TSDPOutput tsdpOutput;
    // derived
    private ESSettings settings;
    /**
     * Accumulator: the first deserialized StatsManager is kept and each later one is merged into
     * it.
     */
    private StatsManager statsManager;
    private List<ReadableContainer> outputContainers;
    /**
     * Created by setContainers and closed by export.
     */
    private ContainerParser containerParser;

    @Override
    public boolean finished() {
        return mrDone;
    }

    @Override
    public int getNumIterationsHint() {
        return 1;
    }

    @Override
    public DirectorDescriptor getDescriptor() {
        return new ACDirectorDescriptor("tsc", "es",
                "director component of es component of time series engine",
                SupportedParameters.getESSupportedParameters());
    }

    /**
     * Returns null once mrDone is set, so no second plan follows merged results. The state stays
     * Initialized, which is the state postAnalyze checks.
     */
    @Override
    public ExecutionPlan getExecutionPlan() {
        ExecutionPlan result = null;
        if (!mrDone) {
            result = PlanFactory
                    .createUniExecutionPlan(
                            settings,
                            parameters,
                            containerChannel,
                            varList);
        }
        return result;
    }

    /**
     * Depends on dataModel and tsdpOutput from setDataModel and setContainers, so both setters
     * must be called before init.
     */
    @Override
    public void init(Parameters in, DirectorContext context) {
        parameters = new MutableParameters(in);
        this.context = context;
        // Parse the parameters and setup to go!
        varList = VarListHelper.createVarList(dataModel, parameters);
        settings = new ESSettings();
        settings.setMessageService(
                new ACMessageService(context
                        .getMessageService(), true));
        ParameterParser parser = new ParameterParser(varList, tsdpOutput);
        parser.parseES(settings, parameters);
        state = ACConstants.State.Initialized;
    }

    /**
     * Returns null unless Initialized, so once export sets Finished any later call does nothing.
     * Map results are digested, and therefore exported, inside the loop as soon as their channel
     * appears, while status codes wait until the loop ends. Any DATA channel with an unrecognized
     * name is taken as the score output, and the last such channel wins.
     */
    @Override
    public DirectorExecutionResults postAnalyze(DirectorExecutionResults iterationResults) {
        try {
            if (state != ACConstants.State.Initialized) {
                return null;
            }
            final DirectorExecutionResults.Result.ResultType dataType =
                    DirectorExecutionResults.Result.ResultType.DATA;
            DirectorExecutionResults.Result outputRecords = null;
            Iterator<DirectorExecutionResults.Result> itResults = iterationResults.iterator();
            // An empty result set marks Failed and throws.
            if (!itResults.hasNext()) {
                state = ACConstants.State.Failed;
                if (log.isEnabledFor(Level.ERROR)) {
                    log.error("no reducer result in postAnalyze()");
                }
                throw new ACException(ACMessages.RECORD_CHANNEL_ERROR);
            }
            RecordIterator iteratorCodes = null;
            while (itResults.hasNext()) {
                DirectorExecutionResults.Result result = itResults.next();
                // Results of other types are skipped.
                if (result.getType() == dataType) {
                    RecordChannel recChannel = result.asRecordChannel();
                    String channelName = recChannel.getName();
                    RecordIterator iterator = recChannel.getRecordIterator();
                    if (channelName.equals("mapResultsChannel")) {
                        // process the stats
                        digestResults(iterator);
                    } else if (channelName.equals(
                        "messagesRecordChannel")) {
                        TSUtils.digestMessages(iterator, settings);
                    } else if (channelName
                            .equals("statusRecordChannel")) {
                        // process the status ( return codes )
                        iteratorCodes = iterator;
                    } else {
                        // process the output record channel, which represents
                        // the completion of the appending of scores
                        outputRecords = result;
                    }
                }
            }
            if (iteratorCodes != null) {
                TSUtils.digestCodes(iteratorCodes, settings, varList);
            }
            // When score output arrived, only that result is passed back to the framework.
            if (outputRecords != null) {
                iterationResults = new DirectorExecutionResults(
                        new DirectorExecutionResults.Result[]{outputRecords});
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
     * Header and footer records are dropped, and each remaining record is deserialized into a
     * StatsManager and merged; for records A, B and C the result is A with B and then C merged in.
     * mrDone is set and export runs even when no record remains, leaving statsManager at its prior
     * value, which is null on first use.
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
     * Starts a fresh output list. PMML is written when model export is on, the statistics XML is
     * added unless only a scoring model is wanted, and split JSON is written when split field
     * indices exist.
     */
    private void export() {
        outputContainers = new ArrayList<ReadableContainer>(2);
        if (settings.isExportModels()) {
            TSUtils.exportPMML(context.getContainerService(),
                    outputContainers, statsManager, settings,
                    context.getApplicationInfo(), dataModel, containerParser);
            if (settings.isBuildScoringModelOnly() == false) {
                TSUtils.exportStatXML(context.getContainerService(),
                        outputContainers,
                        statsManager, settings, parameters, dataModel);
            }
        }
        // Closed only after exportPMML, which receives the parser.
        containerParser.close();
        // A null or empty index array both skip the split export.
        if (settings.getSplitFieldIndex() != null
                && settings.getSplitFieldIndex().length > 0) {
            TSUtils.exportSplitJson(
                    context.getContainerService(),
                    outputContainers, statsManager, settings);
        }

        // to indicate that the result stats and records are done
        state = ACConstants.State.Finished;
    }

    @Override
    public void setDataModel(DataModel dataModel) {
        this.dataModel = dataModel;
    }

    /**
     * Parses every input container immediately, so tsdpOutput is set before init reads it.
     */
    @Override
    public void setContainers(ContainerChannel containerChannel) {
        this.containerChannel = containerChannel;
        containerParser = new ContainerParser();
        ContainerIterator containerIter = containerChannel.getContainerIterator();
        containerParser.parse(containerIter);
        tsdpOutput = containerParser.getTsdpOutput();
    }

    @Override
    public ContainerChannel getContainerChannel() {
        // Returns null before Finished, and also when export produced no containers.
        if (ACConstants.State.Finished == state) {
            if (outputContainers.size() == 0) {
                return null;
            }
            // One iterator per channel, shared by every getContainerIterator call, so each
            // container is handed out only once.
            return new ContainerChannel() {
                private Iterator<ReadableContainer> iter = outputContainers.iterator();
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

                        // 0 before any next call, 0.1 after the first, and 1 from the second
                        // onward.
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
                    return "TSC_ES_OutputContainerChannel";
                }
            };
        }
        return null;
    }
}
