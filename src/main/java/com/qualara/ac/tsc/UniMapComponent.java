/*
 * Runs the map step of univariate time series modelling inside the analytic framework: fits
 * forecast models for each target series of one record channel and emits statistics, messages,
 * status codes and score rows as custom record channels. The framework calls init, then
 * setInputContainers and setInputData to load the preprocessing container and the data channel,
 * then getRecordChannels, which runs buildModel and export. The methods share settings, varList,
 * the result collections and the lifecycle state, and several public methods do nothing or return
 * null unless that state is Initialized.
 */
package com.qualara.ac.tsc;

import com.qualara.ac.acbase.ACComponentDescriptor;
import com.qualara.ac.acbase.ACConstants;
import com.qualara.ac.acbase.channels.RecordChannelHelper;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.VarListHelper;
import com.qualara.ac.actimeseries.meta.FieldID;
import com.qualara.ac.actimeseries.meta.FieldRecord;
import com.qualara.ac.actimeseries.meta.FieldRecordIterator;
import com.qualara.ac.actimeseries.meta.TSDPOutput;
import com.qualara.ac.tsc.base.ACCodes;
import com.qualara.ac.tsc.base.ACLocMessages;
import com.qualara.ac.tsc.base.ContainerParser;
import com.qualara.ac.tsc.base.TSUtils;
import com.qualara.ac.tsc.forecast.StatsManager;
import com.qualara.ac.tsc.forecast.TSFModel;
import com.qualara.ac.tsc.forecast.TSHistoricalFit;
import com.qualara.ac.tsc.model.builder.UniBuilder;
import com.qualara.ac.tsc.output.OutputStats;
import com.qualara.ac.tsc.score.base.ScoreUtils;
import com.qualara.ac.tsc.score.output.OutRecordChannelFactory;
import com.qualara.ac.tsc.score.settings.TSScoreSettings;
import com.qualara.ac.tsc.settings.SettingUtils;
import com.qualara.ac.tsc.settings.Settings;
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
import com.qualara.datamodel.DataModel;
import com.qualara.utilities.control.Progressable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * An instance holds per-run state that is never reset, so it serves a single run: once export has
 * finished, the state-gated methods return null.
 */
public class UniMapComponent implements AnalyticComponent, RecordProducer, Progressable {
    private static final Logger log = Logger.getLogger(UniMapComponent.class);
    /**
     * Lifecycle flag: Loaded until init, Initialized afterwards, Running during buildModel,
     * Finished after export, Failed on an input error and Canceled after cancel.
     */
    private ACConstants.State state = ACConstants.State.Loaded;
    /**
     * Reported by getProgress: 0.1 once setInputData has read the channels and 1.0 after export.
     */
    private float progress = 0.0f;

    private ComponentContext context;
    private Parameters parameters;
    private DataModel dataModel;
    /**
     * Variable metadata built from the data channel's data model; it decodes field records and
     * labels output, so setInputData must run before buildModel.
     */
    private VarList varList;
    private RecordChannel recordChannel;
    /**
     * Preprocessing result parsed from the first input container; it completes the settings.
     */
    private TSDPOutput tsdpOutput;
    private List<ReadableContainer> outputContainers;
    private Settings settings;
    private StatsManager statsManager;
    /**
     * Channels handed out by getRecordChannels; null until export fills them, which marks whether
     * buildModel has already run.
     */
    private List<RecordChannel> mapResults;
    /**
     * Score rows keyed by series id and shared by all targets: doScore receives the current map
     * and returns the one to keep, and input-data rows go into the same map. It stays null when
     * nothing was scored or copied.
     */
    private Map<FieldID, double[]> scoreResults;
    /**
     * Created only on the first failed target, so export adds a messages channel only when
     * something failed.
     */
    private ACLocMessages messages;
    /**
     * Created only when at least one target succeeded or failed; holds successes under code 0 and
     * failures under code 1.
     */
    private ACCodes codes;

    /**
     * Null until init, so a getDescriptor call before init passes null to the descriptor.
     */
    private Parameters supportParameters;

    public ComponentDescriptor getDescriptor() {
        return new ACComponentDescriptor("tsc", "uni_mapper", "mapper component of univariate component of time series engine", supportParameters);
    }

    public void init(ComponentContext componentContext, Parameters componentParameters) {
        this.context = componentContext;
        this.parameters = componentParameters;
        // The settings are only partly filled here; setInputContainers later adds what the
        // preprocessing container holds.
        settings = SettingUtils.createSettings(this.context, this.parameters);
        // Derived from the settings just built, so it must follow createSettings.
        supportParameters = SettingUtils.createSuppParams(settings);
        state = ACConstants.State.Initialized;
    }

    public void release() {

    }

    public void setInputContainers(TraversableBuilder<ContainerChannel> inputContainers) {
        if (log.isEnabledFor(Level.DEBUG)) {
            log.debug("setInputContainers");
        }
        Traversable<ContainerChannel> iter = inputContainers.build();
        // Only the first container channel is read and any others are ignored; with none, the
        // settings stay as init left them.
        if (iter.hasNext()) {
            ContainerIterator containerIter = iter.next().getContainerIterator();
            ContainerParser containerParser = new ContainerParser();
            // The parser is closed in finally, so its resources are released even when parsing
            // throws; tsdpOutput then keeps its previous value.
            try {
                containerParser.parse(containerIter);
                tsdpOutput = containerParser.getTsdpOutput();
            } finally {
                containerParser.close();
            }
            // Uses the varList field as setInputData last assigned it, so it is null here if
            // setInputData has not run yet; the settings are completed in place.
            SettingUtils.parseSettings(settings, parameters, varList, tsdpOutput);
        }
    }

    public void setInputData(TraversableBuilder<RecordChannel> inputData) {
        if (log.isEnabledFor(Level.DEBUG)) {
            log.debug("setInputData");
        }
        // Skipped unless init has run and no failure, cancel or finished run has changed the state
        // since.
        if (this.state == ACConstants.State.Initialized) {
            try {
                // Custom channels are dropped first. Every remaining channel except the
                // shared-data channel overwrites the three fields below, so with several data
                // channels the last one wins.
                final Traversable<RecordChannel> iter = AFUtils.filterOutCustomRecordChannels(inputData);
                while (iter.hasNext()) {
                    final RecordChannel recChannel = iter.next();
                    String name = recChannel.getName();
                    if ("mapSharedDataChannel".equals(name)) {
                        // skip the shared data channel
                        continue;
                    }

                    this.recordChannel = recChannel;
                    this.dataModel = recChannel.getDataModel();
                    this.varList = VarListHelper.createVarList(this.dataModel, this.parameters);
                }

                progress = 0.1f;
            } catch (ACException e) {
                state = ACConstants.State.Failed;
                if (log.isEnabledFor(Level.ERROR)) {
                    log.error("Error occurred:" + e + "Error message:" + e.getMessage(), e);
                }
                throw e;
            } catch (Exception e) {
                state = ACConstants.State.Failed;
                if (log.isEnabledFor(Level.ERROR)) {
                    log.error("Set input data error: " + e);
                }
                throw new ACException(e, ACMessages.UNKNOWN_ERROR);
            }
        }
    }

    public void cancel() {
        // Only changes the flag and does not stop a buildModel loop already running; afterwards
        // the state-gated methods return null or skip their work.
        state = ACConstants.State.Canceled;
    }

    public ContainerChannel getContainerChannel() {
        if (log.isEnabledFor(Level.DEBUG)) {
            log.debug("getContainerChannel");
        }
        if (ACConstants.State.Initialized == this.state) {
            // Created lazily and empty; the channel below iterates whatever the list holds at the
            // moment the channel is made.
            if (this.outputContainers == null) {
                this.outputContainers = new ArrayList<>(2);
            }

            return new ContainerChannel() {
                private Iterator<ReadableContainer> iter;
                private int contIterCount;

                {
                    // The iterator is taken once per channel, so every ContainerIterator from
                    // getContainerIterator shares it and the count, and a second iterator resumes
                    // where the first one stopped.
                    this.iter = outputContainers.iterator();
                    this.contIterCount = 0;
                }

                public ContainerIterator getContainerIterator() {
                    return new ContainerIterator() {
                        public boolean hasNext() {
                            return iter.hasNext();
                        }

                        public ReadableContainer next() {
                            ++contIterCount;
                            return iter.next();
                        }

                        public float getProgress() {
                            // Progress is a step function of how many containers were taken: 0
                            // before the first, 0.1 after one and 1.0 after two or more; calling
                            // next() twice gives contIterCount 2 and 1.0.
                            switch(contIterCount) {
                                case 0:
                                    return 0.0F;
                                case 1:
                                    return 0.1F;
                                default:
                                    return 1.0F;
                            }
                        }
                    };
                }

                public String getName() {
                    return "TSC_Uni_OutputContainerChannel";
                }
            };
        } else {
            return null;
        }
    }

    public float getProgress() {
        return this.progress;
    }

    /**
     * Fits models for every target series, scores them, records each target's outcome and then
     * calls export; getRecordChannels calls it at most once per instance.
     */
    private void buildModel() {
        if (log.isEnabledFor(Level.DEBUG)) {
            log.debug("Builde model");
        }
        state = ACConstants.State.Running;
        int[] dimMetricFieldIndex = settings.getDimMetricFieldIndex();
        int valuesFieldIndex = settings.getValuesFieldIndex();
        TSScoreSettings scoreSettings = settings.getScoreSettings();

        // Reads the data channel as one series per field id, using the dim/metric and values
        // columns from settings.
        FieldRecordIterator seriesRecordIterator = new FieldRecordIterator(varList, recordChannel.getRecordIterator(), dimMetricFieldIndex, valuesFieldIndex, settings.isDataEncoded());
        Set<FieldID> targets = settings.getGlobalTargetList();
        Set<FieldID> targetsSuc = new HashSet<>(targets.size());
        Set<FieldID> targetsFailed = new HashSet<>(targets.size());

        statsManager = new StatsManager(targets.size());
        UniBuilder builder = new UniBuilder(settings);

        FieldID fid;
        FieldRecord record;
        // Each series is visited once in channel order; a series whose id is not a target skips
        // fitting but may still be copied as input data below.
        while (seriesRecordIterator.hasNext()) {
            record = seriesRecordIterator.next();
            fid = record.getFieldID();
            if (targets.contains(fid)) {
                double[] ySeries = record.getSeriesData();
                try {
                    // The builder may return several models for one series and keeps one
                    // historical fit per model in the same order, which index i relies on.
                    TSFModel[] models = builder.buildModel(ySeries, fid);
                    // A null result counts as neither success nor failure, so that id gets no
                    // status code; otherwise the models are scored against the series and
                    // doScore's returned map replaces scoreResults.
                    if (null != models) {
                        OutputStats[] statsArrays = new OutputStats[models.length];
                        for (int i = 0; i < models.length; i++) {
                            TSFModel model = models[i];
                            TSHistoricalFit historicalFit = builder.getHistoricalFit().get(i);
                            OutputStats stats = new OutputStats(settings, fid, model);
                            stats.computeACFAndPACF(historicalFit.GetNoiseResiduals(), model);
                            statsArrays[i] = stats;
                        }
                        //perform score
                        scoreResults = TSUtils.doScore(varList, fid, ySeries, models, builder.getHistoricalFit(), scoreSettings, scoreResults);

                        // Stats are stored only after scoring returns, so an ACException from
                        // doScore leaves this target without stats and marks it failed.
                        statsManager.addStats(fid, statsArrays);
                        targetsSuc.add(fid);
                    }
                } catch (ACException e) {
                    // A failing target does not stop the loop; its localized message is stored
                    // together with the dim/metric values that identify the series.
                    targetsFailed.add(fid);
                    if (messages == null) {
                        messages = new ACLocMessages();
                    }
                    messages.add(e.getLocMsg(), TSUtils.getDimMetricFieldValue(varList, fid, settings.getDimMetricFieldIndex()));
                }
            }
            //output input data
            if (scoreSettings.isOutputInputData()) {
                // Applies to every series read, target or not, so fid here is the current record's
                // id.
                if (scoreResults == null) {
                    scoreResults = new HashMap<>();
                }
                OutRecordChannelFactory.putInputData(scoreSettings, varList, fid, record.getSeriesData(), scoreResults);
            }
        }

        // For example, three targets where two fit and one throws give code 0 with two ids and
        // code 1 with one id; with no outcome at all, codes stays null.
        if (!targetsSuc.isEmpty() || !targetsFailed.isEmpty()) {
            if (codes == null) {
                codes = new ACCodes();
            }
            if (!targetsSuc.isEmpty()) {
                codes.add(0, targetsSuc.toArray());
            }
            if (!targetsFailed.isEmpty()) {
                codes.add(1, targetsFailed.toArray());
            }
        }
        export();
    }

    private void export() {
        if (log.isEnabledFor(Level.DEBUG)) {
            log.debug("export");
        }
        // At most four channels: stats, messages, codes and score rows.
        mapResults = new ArrayList<>(4);
        // The stats channel is always added, even when no target produced stats.
        mapResults.add(RecordChannelHelper.generateCustomRecordChannelMultiChunks("mapResultsChannel", statsManager));
        if (messages != null) {
            mapResults.add(RecordChannelHelper.generateCustomRecordChannelMultiChunks("messagesRecordChannel", messages));
        }

        if (codes != null) {
            mapResults.add(RecordChannelHelper.generateCustomRecordChannelMultiChunks("statusRecordChannel", codes));
        }

        final TSScoreSettings scoreSettings = settings.getScoreSettings();
        // The score channel is emitted when forecasts or fits are requested or when score or
        // input-data rows were collected, with an empty map if no rows were.
        if (scoreSettings.isForecastRequired() || scoreSettings.isFitRequired() || scoreResults != null) {
            if (scoreResults == null) {
                scoreResults = new HashMap<>();
            }
            // Output columns depend on the score settings as well as the input variables.
            VarList outputVarList = ScoreUtils.createOutputVarList(scoreSettings, varList);
            mapResults.add(OutRecordChannelFactory.createRecordChannel(scoreSettings, scoreResults, outputVarList));
        }
        // Marks completion, which also makes later state-gated calls return null.
        progress = 1.0F;
        state = ACConstants.State.Finished;
    }

    public Traversable<? extends RecordChannel> getRecordChannels() {
        if (log.isEnabledFor(Level.DEBUG)) {
            log.debug("getRecordChannels:");
        }
        // The first call builds everything. Because export then sets the state to Finished, any
        // later call returns null, as does a call before init or after cancel or failure.
        if (ACConstants.State.Initialized == state) {
            if (mapResults == null) {
                buildModel();
            }
            return AFUtils.toTraversable(mapResults.iterator());
        } else {
            return null;
        }
    }
}
