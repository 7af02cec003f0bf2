/*
 * Runs the map step of univariate time series modelling for one task of a task-parallel job: an
 * optional instruction channel names the series this task fits, and the component fits, scores and
 * reports only those. The framework calls init, setInputContainers and setInputData, then
 * getRecordChannels, which runs buildModel and export and returns the result channels. Without
 * instructed targets nothing is fitted, and series are only copied into score rows when input or
 * used data output is enabled. The methods share settings, varList, the result collections and the
 * lifecycle state.
 */
package com.qualara.ac.tsc;

import com.qualara.ac.acbase.ACComponentDescriptor;
import com.qualara.ac.acbase.ACConstants;
import com.qualara.ac.acbase.channels.RecordChannelHelper;
import com.qualara.ac.acbase.collections.IntArray;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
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
import com.qualara.ac.tsc.mapreduce.UniMapInstruction;
import com.qualara.ac.tsc.model.builder.UniBuilder;
import com.qualara.ac.tsc.output.OutputStats;
import com.qualara.ac.tsc.score.base.ScoreUtils;
import com.qualara.ac.tsc.score.output.OutRecordChannelFactory;
import com.qualara.ac.tsc.score.settings.TSScoreSettings;
import com.qualara.ac.tsc.settings.SettingUtils;
import com.qualara.ac.tsc.settings.Settings;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.TraversableBuilder;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.ContainerIterator;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.analyticframework.commons.AFUtils;
import com.qualara.analyticframework.componentapi.AnalyticComponent;
import com.qualara.analyticframework.componentapi.ComponentContext;
import com.qualara.analyticframework.componentapi.ComponentDescriptor;
import com.qualara.analyticframework.componentapi.MultiDataPass;
import com.qualara.analyticframework.componentapi.componenttype.RecordProducer;
import com.qualara.datamodel.DataModel;
import com.qualara.datarecord.Record;
import com.qualara.utilities.control.Progressable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * An instance keeps its per-run state and never resets it, so it serves a single run: after export
 * the state is Finished and getRecordChannels returns null.
 */
public class UniTaskParallelMapComponent implements AnalyticComponent, Progressable, RecordProducer, MultiDataPass {

    //~ Static fields/initializers -----------------------------------------------------------------

    private static final Logger log = Logger.getLogger(UniTaskParallelMapComponent.class);

    //~ Instance fields ----------------------------------------------------------------------------

    private ACConstants.State state = ACConstants.State.Loaded;
    /**
     * 0.1 after setInputData has read its channels and 1.0 after export.
     */
    private float progress = 0.0f;

    private Parameters parameters;
    private DataModel dataModel;
    /**
     * Built from the data channel's data model in setInputData and used by buildModel, export and
     * parseSettings.
     */
    private VarList varList;
    private RecordChannel recordChannel;
    /**
     * Used only in setInputContainers and closed as soon as parsing ends.
     */
    private ContainerParser containerParser;
    private TSDPOutput tsdpOutput;

    private Settings settings;

    /**
     * Stays null when no targets are instructed, which export uses to omit the stats channel.
     */
    private StatsManager statsManager;
    /**
     * Null until export fills it, which marks whether buildModel has already run.
     */
    private List<RecordChannel> mapResults;
    /**
     * Score and copied-data rows keyed by series id; doScore returns the map to keep, and it stays
     * null only if nothing filled or created it.
     */
    private Map<FieldID, double[]> scoreResults;

    /**
     * Created only on the first failed target.
     */
    private ACLocMessages messages;
    /**
     * Holds succeeded ids under code 0 and failed ids under code 1; created only if some target
     * had an outcome.
     */
    private ACCodes codes;

    /**
     * Null until init, so a getDescriptor call before init passes null to the descriptor.
     */
    private Parameters supportParameters;

    //~ Methods ------------------------------------------------------------------------------------

    /**
     * @see com.qualara.analyticframework.componentapi.AnalyticComponent#cancel()
     */
    @Override
    public void cancel() {
        // Only sets the flag; a running buildModel is not interrupted, but later state-gated calls
        // return null or do nothing.
        state = ACConstants.State.Canceled;
    }

    /**
     * @see com.qualara.analyticframework.componentapi.componenttype.RecordProducer#getRecordChannels()
     */
    @Override
    public Traversable<? extends RecordChannel> getRecordChannels() {
        // The first call builds everything; since export leaves the state Finished, any later call
        // returns null, as does a call before init or after cancel or failure.
        if (ACConstants.State.Initialized == state) {
            if (mapResults == null) {
                buildModel();
            }
            return AFUtils.toTraversable(mapResults.iterator());
        } else {
            return null;
        }
    }

    /**
     * @see com.qualara.utilities.control.Progressable#getProgress()
     */
    @Override
    public float getProgress() {
        return progress;
    }

    /**
     * @see com.qualara.analyticframework.componentapi.AnalyticComponent#getDescriptor()
     */
    @Override
    public ComponentDescriptor getDescriptor() {
        return new ACComponentDescriptor("tsc", "uni_task_parallel_mapper", "uni task parallel mapper component",
                supportParameters);
    }

    /**
     * @see com.qualara.analyticframework.componentapi.AnalyticComponent#init(com.qualara.analyticframework.componentapi.ComponentContext,
     *      com.qualara.analyticframework.api.parameters.Parameters)
     */
    @Override
    public void init(ComponentContext context, Parameters parameters) {
        this.parameters = parameters;
        settings = SettingUtils.createSettings(context, this.parameters);
        // Depends on the settings just built, so the order matters.
        supportParameters = SettingUtils.createSuppParams(settings);
        state = ACConstants.State.Initialized;
    }

    /**
     * @see com.qualara.analyticframework.componentapi.AnalyticComponent#setInputContainers(com.qualara.analyticframework.api.TraversableBuilder)
     */
    @Override
    public void setInputContainers(TraversableBuilder<ContainerChannel> inputContainers) {
        final Traversable<ContainerChannel> iter = inputContainers.build();
        // Only the first container channel is parsed; with none, the settings keep what init gave
        // them.
        if (iter.hasNext()) {
            final ContainerIterator containerIter = iter.next().getContainerIterator();
            containerParser = new ContainerParser();
            try {
                containerParser.parse(containerIter);
                tsdpOutput = containerParser.getTsdpOutput();
            } finally {
                containerParser.close();
            }
            // Receives the varList field as setInputData set it, or null if setInputData has not
            // run yet.
            SettingUtils.parseSettings(settings, parameters, varList, tsdpOutput);
        }
    }

    /**
     * @see com.qualara.analyticframework.componentapi.AnalyticComponent#setInputData(com.qualara.analyticframework.api.TraversableBuilder)
     */
    @Override
    public void setInputData(TraversableBuilder<RecordChannel> inputData) {
        // Does nothing unless the state is still Initialized.
        if (state == ACConstants.State.Initialized) {
            try {
                RecordIterator mapperInstruction = null;
                // Custom channels are removed first. The instruction channel is consumed here, and
                // every other channel becomes the data channel, the last one read winning.
                final Traversable<RecordChannel> iter = AFUtils.filterOutCustomRecordChannels(inputData);
                while (iter.hasNext()) {
                    final RecordChannel recChannel = iter.next();

                    String name = recChannel.getName();
                    // get map instructions if available
                    if (name.equals("mapInstructions")) {
                        // handle mapInstructions
                        mapperInstruction = recChannel.getRecordIterator();
                        // Only the first record is read; it carries one serialized
                        // UniMapInstruction.
                        Record record = mapperInstruction.next();
                        UniMapInstruction instructions = ACSerializationUtils.readObject(UniMapInstruction.class,
                                record);
                        // Both branches set the same target indexes; the range branch also takes a
                        // start/end pair, so {3, 7} becomes setModBudRange(3, 7), while a range of
                        // any other length is ignored.
                        if (null == instructions.getModelIdRang()) {
                            settings.setTargetIndexs(instructions.getFiledIds());
                            if (log.isEnabledFor(Level.INFO)) {
                                log.info("targetCount=" + (instructions.getFiledIds().size()));
                            }
                        } else {
                            settings.setTargetIndexs(instructions.getFiledIds());
                            int[] range = instructions.getModelIdRang(); // -- start end
                            if (range.length == 2) {
                                settings.setModBudRange(range[0], range[1]);
                            }
                        }

                        // Turns on task-parallel mode in the settings; the continue keeps the
                        // instruction channel from being taken as the data channel.
                        settings.setTaskParallelMapper(true);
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

    /**
     * @see com.qualara.analyticframework.componentapi.AnalyticComponent#release()
     */
    @Override
    public void release() {

    }

    /**
     * Chooses between fitting and copying. With instructed target indexes it fits those series;
     * without them, if input or used data output is on, it copies series into score rows;
     * otherwise it does neither. It calls export in every case.
     */
    private void buildModel() {
        if (log.isEnabledFor(Level.DEBUG)) {
            log.debug("buildModel");
        }
        state = ACConstants.State.Running;
        TSScoreSettings scoreSettings = settings.getScoreSettings();
        IntArray targetIndexs = settings.getTargetIndexs();
        // A null or empty target index list skips fitting altogether, so statsManager, messages
        // and codes stay null.
        if (null != targetIndexs && targetIndexs.size() > 0) {
            int[] dimMetricFieldIndex = settings.getDimMetricFieldIndex();
            int valuesFieldIndex = settings.getValuesFieldIndex();
            FieldRecordIterator seriesRecordIterator = new FieldRecordIterator(varList,
                    recordChannel.getRecordIterator(), dimMetricFieldIndex, valuesFieldIndex,
                    settings.isDataEncoded());
            // Uses the map target list, whereas the copy branch below uses the global target list.
            Set<FieldID> targets = settings.getMapTargetList();
            if (log.isEnabledFor(Level.INFO)) {
                log.info("targets=" + targets);
            }
            Set<FieldID> targetsSuc = new HashSet<>(targets.size());
            Set<FieldID> targetsFailed = new HashSet<>(targets.size());
            statsManager = new StatsManager(targets.size());
            UniBuilder builder = new UniBuilder(settings);
            // Each series is read once; series outside the targets are skipped, and unlike the
            // single-task mapper no input data is copied in this branch.
            while (seriesRecordIterator.hasNext()) {
                FieldRecord record = seriesRecordIterator.next();
                FieldID fid = record.getFieldID();
                if (targets.contains(fid)) {
                    double[] ySeries = record.getSeriesData();
                    try {
                        // Several models may come back for one series; the builder keeps their
                        // historical fits at the same index.
                        TSFModel[] models = builder.buildModel(ySeries, fid);
                        // A null result gives the id no status code. Otherwise doScore is called
                        // with null series data and returns the map that replaces scoreResults.
                        if (null != models) {
                            OutputStats[] statsArrays = new OutputStats[models.length];
                            for (int i = 0; i < models.length; i++) {
                                TSFModel model = models[i];
                                TSHistoricalFit historicalFit = builder.getHistoricalFit().get(i);
                                OutputStats stats = new OutputStats(settings, fid, model);
                                stats.computeACFAndPACF(historicalFit.GetNoiseResiduals(), model);
                                statsArrays[i] = stats;
                            }
                            // the series data is not passed to scoring here
                            scoreResults = TSUtils.doScore(this.varList, fid, null, models, builder.getHistoricalFit(),
                                    scoreSettings, scoreResults);
                            // Reached only if scoring returns normally; an ACException from
                            // doScore marks the target failed with no stats stored.
                            statsManager.addStats(fid, statsArrays);
                            targetsSuc.add(fid);
                        }
                    } catch (ACException e) {
                        // The loop continues after a failure; the message records the dim/metric
                        // values that identify the series.
                        targetsFailed.add(fid);
                        if (messages == null) {
                            messages = new ACLocMessages();
                        }
                        messages.add(e.getLocMsg(),
                                TSUtils.getDimMetricFieldValue(varList, fid, settings.getDimMetricFieldIndex()));
                    }
                }
            }
            // For example, five targets with four fitted and one failing give code 0 with four ids
            // and code 1 with one.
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
        } else if (scoreSettings.isOutputInputData() || scoreSettings.isOutUsedData()) {

            // The map is created before any row is copied, so export always emits the score
            // channel in this branch.
            if (scoreResults == null) {
                scoreResults = new HashMap<>();
            }
            FieldRecord record;
            FieldID fid;
            int[] dimMetricFieldIndex = settings.getDimMetricFieldIndex();
            int valuesFieldIndex = settings.getValuesFieldIndex();
            FieldRecordIterator seriesRecordIterator = new FieldRecordIterator(varList,
                    recordChannel.getRecordIterator(), dimMetricFieldIndex, valuesFieldIndex,
                    settings.isDataEncoded());
            // Used only when input-data output is off, to limit used-data copying to the global
            // targets.
            Set<FieldID> targets = settings.getGlobalTargetList();

            while (seriesRecordIterator.hasNext()) {
                record = seriesRecordIterator.next();
                fid = record.getFieldID();
                // With input-data output every series is copied; with only used-data output a
                // series is copied only if its id is in the global target list.
                if (scoreSettings.isOutputInputData() || targets.contains(fid)) {
                    final double[] recordValue = record.getSeriesData();
                    OutRecordChannelFactory.putInputData(scoreSettings, varList, fid, recordValue, scoreResults);
                }
            }
        }
        export();
    }

    private void export() {
        if (log.isEnabledFor(Level.DEBUG)) {
            log.debug("export");
        }
        // Holds at most four channels: stats, messages, codes and score rows.
        mapResults = new ArrayList<>(5);

        // The stats channel is omitted when no targets were instructed.
        if (statsManager != null) {
            mapResults.add(
                    RecordChannelHelper.generateCustomRecordChannelMultiChunks(
                            "mapResultsChannel", statsManager));
        }

        if (messages != null) {
            mapResults.add(RecordChannelHelper.generateCustomRecordChannelMultiChunks(
                    "messagesRecordChannel", messages));
        }
        if (codes != null) {
            mapResults.add(RecordChannelHelper.generateCustomRecordChannelMultiChunks(
                    "statusRecordChannel", codes));
        }

        final TSScoreSettings scoreSettings = settings.getScoreSettings();
        // Emitted when forecasts or fits are requested or any rows were collected, with an empty
        // map if none were.
        if (scoreSettings.isForecastRequired() || scoreSettings.isFitRequired() || scoreResults != null) {
            if (scoreResults == null) {
                scoreResults = new HashMap<>();
            }
            VarList outputVarList = ScoreUtils.createOutputVarList(scoreSettings, varList);
            mapResults.add(OutRecordChannelFactory.createRecordChannel(scoreSettings, scoreResults, outputVarList));
        }
        // Marks completion; from here on the state-gated methods return null.
        progress = 1.0F;
        state = ACConstants.State.Finished;
    }
}
