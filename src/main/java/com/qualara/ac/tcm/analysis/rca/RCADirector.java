/*
 * Runs root cause analysis for one target time series as a series of map-reduce jobs and writes
 * the findings as JSON into an output container. The framework must first call setContainers,
 * which parses the model inputs, and setDataModel before init, because init reads the parsed stat
 * XML, the TSDP output, the PMML container and the data model. init loads the target's model and
 * picks the first job: outlier detection when auto detection is on, otherwise root cause analysis.
 * Each getExecutionPlan/postAnalyze round builds a plan for the current job and then merges the
 * reducer records. A successful detection pass writes the found time points back into the
 * parameters and switches to the RCA job. The final pass calls export, sets mrDone so finished()
 * reports true, and getContainerChannel hands out the exported container.
 */
package com.qualara.ac.tcm.analysis.rca;

import com.qualara.ac.acbase.ACConstants;
import com.qualara.ac.acbase.ACDirectorDescriptor;
import com.qualara.ac.acbase.ACMRJobsLog;
import com.qualara.ac.acbase.ACSerializationUtils;
import com.qualara.ac.acbase.MutableParameters;
import com.qualara.ac.acbase.RecordChannelHelper;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.VarListHelper;
import com.qualara.ac.acmetadata.encoder.Encoder;
import com.qualara.ac.actimeseries.datetime.ConvertorSettings;
import com.qualara.ac.actimeseries.datetime.CyclicsEncoder;
import com.qualara.ac.actimeseries.datetime.DateTimeConvertor;
import com.qualara.ac.actimeseries.meta.FieldID;
import com.qualara.ac.actimeseries.meta.TSDPOutput;
import com.qualara.ac.tcm.StatXMLParser;
import com.qualara.ac.tcm.TCMXMLParser;
import com.qualara.ac.tcm.TargetPredictorGraph;
import com.qualara.ac.tcm.Utility;
import com.qualara.ac.tcm.analysis.mapreduce.MapReduceJob;
import com.qualara.ac.tcm.analysis.mapreduce.ODPlan;
import com.qualara.ac.tcm.analysis.mapreduce.ODResult;
import com.qualara.ac.tcm.analysis.mapreduce.ODResults;
import com.qualara.ac.tcm.analysis.mapreduce.RCAPlan;
import com.qualara.ac.tcm.analysis.mapreduce.RCAResult;
import com.qualara.ac.tcm.analysis.parameter.ParameterParser;
import com.qualara.ac.tcm.analysis.parameter.RCASettings;
import com.qualara.ac.tcm.analysis.parameter.SupportedParameter;
import com.qualara.ac.tcm.analysis.parameter.TimeSettings;
import com.qualara.ac.tcm.i18n.Messages;
import com.qualara.ac.tcm.score.model.ModelManager;
import com.qualara.ac.tcm.score.model.ModelType;
import com.qualara.ac.tcm.score.model.TCMScoreModel;
import com.qualara.analyticframework.api.container.ContainerEntry;
import com.qualara.analyticframework.api.container.MetaData;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.container.WritableContainer;
import com.qualara.analyticframework.api.parameters.ParamValue;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.values.ListParamValue;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.parameters.values.IntParamValue;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.ContainerIterator;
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
import com.qualara.json.JsonWriter;
import com.qualara.utilities.functional.Tuple2;
import com.qualara.utilities.mimetype.MimeType;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Keeps state across the framework's calls: the current job in mrJob, the lifecycle in state, and
 * the outlier data found by the detection pass, which export reads later.
 */
public class RCADirector implements IterativeExecutionDirector, ContainerProducerDirector,
        DataModelConsumer, ContainerConsumerDirector {
    private static final Logger log = Logger.getLogger(RCADirector.class);
    /**
     * Records the start and end of each job and of each controller step; the collected information
     * is dumped only from finished() once all jobs are done.
     */
    private ACMRJobsLog acLog = new ACMRJobsLog();
    /**
     * Not changed anywhere in this class, so the iteration hint is always 1 even when detection
     * and RCA both run.
     */
    private int totalMRjobs = 1;
    /**
     * Loaded until init completes and Initialized after it; postAnalyze only reads results in the
     * Initialized state and sets Failed just before it throws for missing results.
     */
    private ACConstants.State state = ACConstants.State.Loaded;
    private DirectorContext context;
    private MutableParameters parameters;
    private RCASettings settings = new RCASettings();

    private DataModel dataModel;
    private VarList varList;

    /**
     * Set to true only just before the final export, whether that export holds RCA results or the
     * empty result when no outliers were found.
     */
    private boolean mrDone = false;
    /**
     * UNKNOWN until init; while it is UNKNOWN, getExecutionPlan returns null. postAnalyze switches
     * it from OUTLIER_DETECTION to ROOT_CAUSE_ANALYSIS when outliers are found.
     */
    private MapReduceJob mrJob = MapReduceJob.UNKNOWN;

    private StatXMLParser statXML;
    private ModelManager modelManager;

    private FieldID targetID;
    private TCMScoreModel scoreModel;

    /**
     * The first input container that TCMXMLParser accepts in setContainers; init loads the target
     * model from it.
     */
    ReadableContainer pmmlContainer;
    /**
     * The input channel given to setContainers; it is passed unchanged to each plan.
     */
    private ContainerChannel containerChannel;

    /**
     * Positions of the dimension and metric fields in the scoring var list (varList, not the build
     * var list); export uses them to pick the encoder that decodes a cause's values.
     */
    private int[] dimMetricFieldIndex;
    /**
     * Position in varList of the list-typed value field; its element count becomes the number of
     * time points.
     */
    private int valuesFieldIndex;

    private TargetPredictorGraph graph;
    private TSDPOutput tsdpOutput;
    /**
     * Filled only by export and read by the channels that getContainerChannel returns.
     */
    private List<ReadableContainer> outputContainers = new ArrayList<ReadableContainer>();
    /**
     * These three lists are set only from the target's outlier detection result; export reads them
     * only when auto outlier detection is on and outlier points exist.
     */
    private List<Double> observedVals;
    private List<Double> predictedVals;
    private List<Double> probabilities;

    /**
     * Each call made after mrDone is set dumps the job log again; the return value alone tells the
     * framework whether to stop iterating.
     */
    public boolean finished() {
        if (mrDone) {
            acLog.dumpLogInfo(); /* only log information when all mr jobs are done*/
        }
        return mrDone;
    }

    public int getNumIterationsHint() {
        return totalMRjobs;
    }

    public DirectorDescriptor getDescriptor() {
        return new ACDirectorDescriptor("tcm", "rca", "director component of rca component of TCM engine",
                SupportedParameter.getRCASupportedParameters());
    }

    /**
     * Pushes the current lag (the model's max lag once init has run) into the parameters as maxLag
     * before either plan is built, so both jobs see it. Both plans read the shared input channel
     * and the target ID, and a job start is logged only when a plan is actually built.
     */
    public ExecutionPlan getExecutionPlan() {
        ExecutionPlan result = null;
        parameters.setParameter(Parameter.makeIntParam("maxLag", settings.getLag()));
        if (mrJob == MapReduceJob.OUTLIER_DETECTION) {
            result = new ODPlan(parameters, containerChannel, settings.getTimeSettings().isStdTime(),
                    targetID);
            acLog.startMRJob(mrJob.toString());
        } else if (mrJob == MapReduceJob.ROOT_CAUSE_ANALYSIS) {
            // The graph comes from setContainers; oldest generation comes from the parsed
            // settings.
            result = new RCAPlan(parameters, containerChannel, graph, targetID, settings.getOldestGeneration());
            acLog.startMRJob(mrJob.toString());
        }
        return result;
    }

    /**
     * Uses two var lists: varList is built from the data model and parameters and describes the
     * data being scored, while buildVarList comes from the stat XML and describes the data the
     * model was built on. The target ID is resolved against the build list, and the field indexes
     * against the scoring list.
     */
    public void init(Parameters parameters, DirectorContext context) {
        this.parameters = new MutableParameters(parameters);
        this.context = context;
        this.varList = VarListHelper.createVarList(dataModel, this.parameters);
        VarList buildVarList = statXML.getVarList();
        // Fills settings from the parameters and the TSDP output that setContainers parsed; the
        // time settings and target series used below come from here.
        ParameterParser.parseRCASettings(settings, this.parameters, tsdpOutput);

        int[] dimMetricFieldValueIndex = Utility.getDimMetricFieldValueIndex(buildVarList, statXML.getDimFields(), statXML
                .getDimMetricFieldIndex());
        // Turns the target series named in the settings into a FieldID using the build-time
        // dimension and metric positions.
        targetID = Utility.getFieldID(buildVarList, settings.getSingleTargetTimeSeries(), statXML
                .getDimMetricFieldIndex(), dimMetricFieldValueIndex);

        this.dimMetricFieldIndex = Utility.getDimMetricFieldIndex(varList, statXML.getDimFields(), statXML
                .getMetricField());
        this.valuesFieldIndex = varList.indexOf(statXML.getValueField()); // value fieldindex: the array values

        // A value field that is absent from the scoring data is reported with its name instead of
        // failing later on index -1.
        if (valuesFieldIndex == -1) { throw new ACException(ACMessages.METADATA_VAR_IS_MISSING, new Object[]{statXML
                .getValueField()}); }

        // Example: a value list variable with 48 elements makes the analysis work on 48 time
        // points.
        settings.setNumOfTimePoints(Utility.getListVariableElementCount(varList, valuesFieldIndex));
        if (log.isDebugEnabled()) {
            if (log.isEnabledFor(Level.DEBUG)) {
                log.debug("dimMetricFieldIndex: " + Arrays.toString(dimMetricFieldIndex));
            }
            if (log.isEnabledFor(Level.DEBUG)) {
                log.debug("valuesFieldIndex: " + valuesFieldIndex);
            }
        }

        // Only the target's model is loaded here; the manager maps between the scoring and build
        // var lists using the dimension and metric indexes.
        modelManager = new ModelManager(varList, statXML.getVarList(), dimMetricFieldIndex);

        // load the model of the target
        modelManager.getModel(pmmlContainer, targetID);

        scoreModel = modelManager.getTCMModel(targetID);
        // A missing model or a non-TCM model stops the run, and the error names the target by its
        // dimension and metric values.
        if (scoreModel == null || scoreModel.getModelType() != ModelType.TCM) {
            throw new ACException(Messages.MODEL_NOT_BUILT_ORCA, new Object[]{Utility.getDimMetricFieldValue(buildVarList,
                    targetID, statXML.getDimMetricFieldIndex())});
        } else {
            // use the max lag of the model
            settings.setLag(scoreModel.getMaxLag());
            if (settings.isAutoOutlierDetection()) {
                settings.checkTimeRange(); // only checked in outlier detection mode
            }
            settings.validate();
            // The first job is chosen here; postAnalyze can later move from detection to RCA.
            if (settings.isAutoOutlierDetection()) {
                mrJob = MapReduceJob.OUTLIER_DETECTION;
            } else {
                mrJob = MapReduceJob.ROOT_CAUSE_ANALYSIS;
            }
        }
        state = ACConstants.State.Initialized;
    }

    // the same function is called for outlier detection and rca
    @SuppressWarnings("unchecked")
    public DirectorExecutionResults postAnalyze(DirectorExecutionResults previousResults) {
        // Marks the end of the map-reduce computation on every call, including calls made in other
        // states.
        acLog.endOfMRComputation();

        // In any other state no results are read; the method only logs the controller end and
        // returns null.
        if (state == ACConstants.State.Initialized) {
            Iterator<DirectorExecutionResults.Result> it = previousResults.iterator();
            // Only the first Result is used; an empty result set marks the run Failed and throws.
            if (it.hasNext()) {
                DirectorExecutionResults.Result result = it.next();
                if (mrJob == MapReduceJob.OUTLIER_DETECTION) {
                    ODResults finResult = null;
                    RecordIterator recIter = result.asRecordChannel().getRecordIterator();
                    if (recIter.hasNext()) {
                        // The raw record iterator passes through RecordChannelHelper before each
                        // record is deserialized.
                        RecordIterator newIterator = RecordChannelHelper
                                .filterOutCustomRecordIteratorMultiChunks(recIter);
                        while (newIterator.hasNext()) {
                            Record record = newIterator.next();
                            ODResults redResult = ACSerializationUtils
                                    .readObject(ODResults.class, record);
                            // A reducer record that reports failure rethrows its own error.
                            // Otherwise the first record becomes the accumulator and each later
                            // one is merged into it.
                            if (!redResult.isOK()) {
                                redResult.throwExecption();
                            }
                            if (finResult == null) {
                                finResult = redResult;
                            } else {
                                finResult.merge(redResult);
                            }
                        }
                    }
                    // Null here means the channel gave no usable records.
                    if (finResult == null) {
                        state = ACConstants.State.Failed;
                        if (log.isEnabledFor(Level.ERROR)) {
                            log.error("no mapper result in postAnalyze()");
                        }
                        throw new ACException(ACMessages.RECORD_CHANNEL_ERROR, new Object[0]);
                    }
                    // Only the target's result matters; a missing entry is treated the same as
                    // having no outliers.
                    ODResult odResult = finResult.get(targetID);
                    boolean hasOutliers = odResult != null && odResult.hasOutliers();

                    // With the stop flag set, finding no outliers is an error instead of an empty
                    // export.
                    if (!hasOutliers && settings.isStopWhenNoOutlierTimePoints()) { throw new ACException(
                            Messages.MISSING_OUTLIER_TIME_POINTS, new Object[0]); }

                    if (hasOutliers) {
                        List<Integer> outlierTimePoints = odResult.getOutliers();
                        List<Integer> stdOutlierTimePoints = null;
                        List<List<Integer>> nonStdOutlierTimePoints = null;
                        TimeSettings timeSettings = settings.getTimeSettings();
                        DateTimeConvertor convertor = timeSettings.getDateTimeConvertor();
                        ConvertorSettings convertorSettings = convertor.getConvertorSettings();

                        // Outliers come back as time indexes. For standard time each index maps to
                        // a time value cast to int. For other time types the mapped value is
                        // decoded into cyclic components and cut to the first getRemainedCyclics()
                        // of them; for example, if decode yields three components and two remain,
                        // [a,b,c] becomes [a,b].
                        if (timeSettings.isStdTime()) {
                            stdOutlierTimePoints = new ArrayList<Integer>(outlierTimePoints.size());
                            for (Integer element : outlierTimePoints) {
                                stdOutlierTimePoints.add((int) convertor.mapIndex2Time(element));
                            }
                            settings.setStdOutlierTimePoints(stdOutlierTimePoints);
                        } else {
                            CyclicsEncoder cyclicEncoder = new CyclicsEncoder(convertorSettings.getCyclicRangeList());
                            nonStdOutlierTimePoints = new ArrayList<List<Integer>>(outlierTimePoints.size());
                            for (Integer element : outlierTimePoints) {
                                nonStdOutlierTimePoints.add(Utility.toIntList(Arrays.copyOf(cyclicEncoder
                                        .decode(convertor.mapIndex2Time(element)), convertorSettings.getRemainedCyclics())));
                            }
                            settings.setNonStdOutlierTimePoints(nonStdOutlierTimePoints);
                        }
                        // The raw indexes are kept as well, because export and the RCA result are
                        // keyed by index.
                        settings.setOutlierTimePoints(outlierTimePoints);
                        settings.validateTimePoints();
                        // Stored for export, which writes them next to the detected points.
                        observedVals = odResult.getObservedVals();
                        predictedVals = odResult.getPredictedVals();
                        probabilities = odResult.getProbabilities();

                        if (log.isDebugEnabled()) {
                            if (log.isEnabledFor(Level.DEBUG)) {
                                log.debug("The outlier time points: " + outlierTimePoints);
                            }
                        }

                        // Use the newly found outlier time points to start the next phase - RCA MR.
                        // Override autoOutlierDetection to be false.
                        parameters.setParameter(Parameter.makeBoolParam("autoOutlierDetection", false));
                        // The converted points become parameters so the RCA plan built on the next
                        // getExecutionPlan call receives them.
                        if (timeSettings.isStdTime()) {
                            // The array is sized by the converted list and filled up to the raw
                            // list's size; the two sizes are equal because one value was converted
                            // per index.
                            ParamValue[] paramValues = new ParamValue[stdOutlierTimePoints.size()];
                            for (int i = 0; i < outlierTimePoints.size(); i++) {
                                paramValues[i] = new IntParamValue(stdOutlierTimePoints.get(i));
                            }
                            parameters.setParameter(new Parameter("stdOutlierTimePoints",
                                    new ListParamValue(paramValues)));
                        } else {
                            // Each non-standard point is a nested list parameter of its cyclic
                            // components, e.g. [[a,b],[c,d]] for two points.
                            ParamValue[] paramValues = new ParamValue[nonStdOutlierTimePoints.size()];
                            for (int i = 0; i < nonStdOutlierTimePoints.size(); i++) {
                                List<Integer> points = nonStdOutlierTimePoints.get(i);
                                ParamValue[] paramValues2 = new ParamValue[points.size()];
                                for (int j = 0; j < points.size(); j++) {
                                    paramValues2[j] = new IntParamValue(points.get(j));
                                }
                                paramValues[i] = new ListParamValue(paramValues2);
                            }
                            parameters.setParameter(new Parameter("nonStdOutlierTimePoints", new ListParamValue(
                                    paramValues)));
                        }
                        // mrDone stays false, so finished() reports false while the job is now
                        // RCA.
                        mrJob = MapReduceJob.ROOT_CAUSE_ANALYSIS;
                    } else {
                        // still export the result - with an empty result
                        mrDone = true;
                        // The empty result still produces an output container, so consumers always
                        // receive one.
                        export(new RCAResult());
                    }
                } else if (mrJob == MapReduceJob.ROOT_CAUSE_ANALYSIS) {
                    // Same read, check and merge pattern as the detection branch, but over
                    // RCAResult records.
                    RCAResult finResult = null;
                    RecordIterator recIter = result.asRecordChannel().getRecordIterator();
                    if (recIter.hasNext()) {
                        RecordIterator newIterator = RecordChannelHelper
                                .filterOutCustomRecordIteratorMultiChunks(recIter);
                        while (newIterator.hasNext()) {
                            Record record = newIterator.next();
                            RCAResult redResult = ACSerializationUtils
                                    .readObject(RCAResult.class, record);

                            if (!redResult.isOK()) {
                                redResult.throwExecption();
                            }
                            if (finResult == null) {
                                finResult = redResult;
                            } else {
                                finResult.merge(redResult);
                            }
                        }
                    }
                    if (finResult == null) {
                        state = ACConstants.State.Failed;
                        if (log.isEnabledFor(Level.ERROR)) {
                            log.error("no mapper result in postAnalyze()");
                        }
                        throw new ACException(ACMessages.RECORD_CHANNEL_ERROR, new Object[0]);
                    }
                    // Set before export so that finished() reports completion.
                    mrDone = true;
                    export(finResult);
                }
            } else {
                state = ACConstants.State.Failed;
                if (log.isEnabledFor(Level.ERROR)) {
                    log.error("no mapper/reducer result in postAnalyze()");
                }
                throw new ACException(ACMessages.RECORD_CHANNEL_ERROR, new Object[0]);
            }
        }
        acLog.endOfContoller(); // for both cases (with outliers or wihout outliers project): they log the same way
        // Returns null on every path that does not throw.
        return null;
    }

    /**
     * Builds one container named TCMAnalysis with a single UTF-8 entry, TCMAnalysis.json, holding
     * a rootCauseAnalysis object. That object has an analysisSettings object and then, when
     * outlier points exist, the detected outliers (auto mode only) and the rootCauses. The
     * container is closed and added to outputContainers only after the whole document is written.
     */
    private void export(RCAResult finResult) {
        MetaData metadata = new MetaData(new Tuple2<String, String>("mime-type",
                MimeType.APPLICATION_VND_SPSS_DATA_BIN.getMimeType()));
        WritableContainer writableContainer = context.getContainerService().buildContainer("TCMAnalysis",
                metadata);
        try {
            writableContainer.open();
            OutputStream os = writableContainer.createEntry(new ContainerEntry("TCMAnalysis.json", metadata));
            Writer writer = new OutputStreamWriter(os, "UTF-8");
            JsonWriter jsonWriter = new JsonWriter(writer, false);
            jsonWriter.openObject();
            jsonWriter.field("rootCauseAnalysis");
            jsonWriter.openObject();

            jsonWriter.field("analysisSettings");
            jsonWriter.openObject();
            jsonWriter.field("targetTimeSeries");
            jsonWriter.openArray();
            List<String> targetTimeSeries = settings.getSingleTargetTimeSeries();
            for (String ts : targetTimeSeries) {
                jsonWriter.value(ts);
            }
            jsonWriter.closeArray();
            jsonWriter.field("autoOutlierDetection", settings.isAutoOutlierDetection());

            TimeSettings timeSettings = settings.getTimeSettings();
            // In auto mode the settings record the search window and threshold that were used;
            // otherwise they record the outlier points that were given.
            if (settings.isAutoOutlierDetection()) {
                jsonWriter.field("outlierDetection");
                jsonWriter.openObject();
                if (timeSettings.isStdTime()) {
                    jsonWriter.field("stdStartTime", timeSettings.getStdStartTime());
                    jsonWriter.field("stdEndTime", timeSettings.getStdEndTime());
                } else {
                    List<Integer> nonStdStartTime = timeSettings.getNonStdStartTime();
                    jsonWriter.field("nonStdStartTime");
                    jsonWriter.openArray();
                    for (Integer i : nonStdStartTime) {
                        jsonWriter.value(i);
                    }
                    jsonWriter.closeArray();

                    List<Integer> nonStdEndTime = timeSettings.getNonStdEndTime();
                    jsonWriter.field("nonStdEndTime");
                    jsonWriter.openArray();
                    for (Integer i : nonStdEndTime) {
                        jsonWriter.value(i);
                    }
                    jsonWriter.closeArray();
                }
                jsonWriter.field("threshold", settings.getThreshold());
                jsonWriter.closeObject();
            } else {
                if (timeSettings.isStdTime()) {
                    jsonWriter.field("stdOutlierTimePoints");
                    jsonWriter.openArray();
                    for (Integer i : settings.getStdOutlierTimePoints()) {
                        jsonWriter.value(i);
                    }
                    jsonWriter.closeArray();
                } else {
                    jsonWriter.field("nonStdOutlierTimePoints");
                    jsonWriter.openArray();
                    for (List<Integer> cyclicTime : settings.getNonStdOutlierTimePoints()) {
                        jsonWriter.openArray();
                        for (Integer d : cyclicTime) {
                            jsonWriter.value(d);
                        }
                        jsonWriter.closeArray();
                    }
                    jsonWriter.closeArray();
                }
            }
            jsonWriter.field("oldestGeneration", settings.getOldestGeneration());
            jsonWriter.field("substituedValuesMethod", settings.getMethod().toString());
            jsonWriter.field("isDataEncoded", settings.isDataEncoded());
            jsonWriter.closeObject();

            // With no outlier time points, both the outlier arrays and rootCauses are left out.
            if (settings.hasOutlierTimePoints()) {
                if (settings.isAutoOutlierDetection()) {
                    DateTimeConvertor dateTimeConvertor = timeSettings.getDateTimeConvertor();
                    CyclicsEncoder cyclicEncoder = new CyclicsEncoder(dateTimeConvertor.getConvertorSettings()
                            .getCyclicRangeList());
                    List<Integer> outliers = settings.getOutlierTimePoints();
                    if (timeSettings.isStdTime()) {
                        jsonWriter.field("stdOutlierTimePoints");
                        jsonWriter.openArray();
                        for (Integer i : outliers) {
                            // Standard times are written as long here, while postAnalyze cast the
                            // same mapping to int for the parameters.
                            jsonWriter.value((long) dateTimeConvertor.mapIndex2Time(i));
                        }
                        jsonWriter.closeArray();
                    } else {
                        jsonWriter.field("nonStdOutlierTimePoints");
                        jsonWriter.openArray();
                        for (Integer i : outliers) {
                            double[] cyclicTime = Arrays.copyOf(cyclicEncoder.decode(dateTimeConvertor
                                    .mapIndex2Time(i)), dateTimeConvertor.getConvertorSettings()
                                    .getRemainedCyclics());
                            jsonWriter.openArray();
                            for (double d : cyclicTime) {
                                jsonWriter.value((long) d);
                            }
                            jsonWriter.closeArray();
                        }
                        jsonWriter.closeArray();
                    }
                    // observedValues, predictedValues and outlierProbabilities are written in the
                    // order the detection result returned them.
                    jsonWriter.field("observedValues");
                    jsonWriter.openArray();
                    for (Double i : observedVals) {
                        jsonWriter.value(i);
                    }
                    jsonWriter.closeArray();
                    jsonWriter.field("predictedValues");
                    jsonWriter.openArray();
                    for (Double i : predictedVals) {
                        jsonWriter.value(i);
                    }
                    jsonWriter.closeArray();
                    jsonWriter.field("outlierProbabilities");
                    jsonWriter.openArray();
                    for (Double i : probabilities) {
                        jsonWriter.value(i);
                    }
                    jsonWriter.closeArray();
                }

                // Chooses which dimension and metric positions are printed for each cause, using
                // the build var list from the stat XML.
                int[] dimMetricFieldValueIndex = Utility.getDimMetricFieldValueIndex2(statXML.getVarList(),
                        statXML.getDimFields(), statXML.getDimMetricFieldIndex());
                jsonWriter.field("rootCauses");
                jsonWriter.openArray(); // array of outlier points
                // rootCauses holds one inner array per outlier index in settings order; a point
                // with no causes gets an empty array, so positions still line up with the outlier
                // list.
                for (int point : settings.getOutlierTimePoints()) {
                    Set<FieldID> causes = finResult.getCauses(point);
                    jsonWriter.openArray(); // array of causes for an outlier point
                    if (causes != null) {
                        for (FieldID fid : causes) {
                            jsonWriter.openArray();
                            int[] dimMetricValue = fid.getDimMetricValue();
                            // Each selected position's integer code is decoded by the encoder of
                            // the matching scoring field and written as a string; for example,
                            // selected positions {0,2} give two strings per cause.
                            for (int i = 0; i < dimMetricFieldValueIndex.length; i++) {
                                @SuppressWarnings("rawtypes")
                                Encoder encoder = varList
                                        .getVar(dimMetricFieldIndex[dimMetricFieldValueIndex[i]]).getEncoder();
                                Object obj = encoder
                                        .decode(dimMetricValue[dimMetricFieldValueIndex[i]])
                                        .getUnderlyingValue();
                                jsonWriter.value(obj.toString());
                            }
                            jsonWriter.closeArray();
                        }
                    }
                    jsonWriter.closeArray();
                }
                jsonWriter.closeArray();
            }
            jsonWriter.closeObject();
            jsonWriter.closeObject(); // root
            // Flushes and closes writer, stream and container in that order before the readable
            // view is recorded; the container is added only when every step succeeds.
            writer.flush();
            writer.close();
            os.close();
            writableContainer.close();
            outputContainers.add(writableContainer.asReadableContainer());

        } catch (Exception e) {

            // Any failure while writing is rethrown as an export error that keeps the cause.
            throw new ACException(e, ACMessages.XML_EXPORT_ERROR, new Object[0]);
        }
    }

    /**
     * Each call builds a new channel whose iterator over outputContainers is taken at that moment,
     * so it should be called after export has run.
     */
    public ContainerChannel getContainerChannel() {
        return new ContainerChannel() {
            private Iterator<ReadableContainer> iter = outputContainers.iterator();
            // Shared by every iterator this channel hands out, so progress counts containers taken
            // through any of them.
            private int contIterCount = 0;

            public ContainerIterator getContainerIterator() {
                return new ContainerIterator() {

                    public boolean hasNext() {
                        return iter.hasNext();
                    }

                    public ReadableContainer next() {
                        contIterCount++;
                        return iter.next();
                    }

                    // Progress is 0 before the first container, 0.1 after one and 1.0 after two or
                    // more; with the single exported container it stays at 0.1.
                    public float getProgress() {
                        switch (contIterCount) {
                            case 0:
                                return 0.0f;
                            case 1:
                                return 0.1f;
                            default:
                                return 1.0f;
                        }
                    }
                };
            }

            public String getName() {

                return "TCM_RCA_OutputContainerChannel";
            }
        };
    }

    public void setDataModel(DataModel dataModel) {
        this.dataModel = dataModel;
    }

    /**
     * Scans the input channel and stops at the first container that TCMXMLParser accepts. The
     * channel itself is kept, and each plan can ask it for a fresh iterator later.
     */
    public void setContainers(ContainerChannel channel) {
        TCMXMLParser tcmParser = new TCMXMLParser();
        containerChannel = channel;
        ContainerIterator iter = channel.getContainerIterator();
        while (iter.hasNext()) {
            ReadableContainer inputContainer = iter.next();
            if (tcmParser.parse(inputContainer)) {
                break;
            }
        }
        pmmlContainer = tcmParser.getPmmlContainer();
        // Without a PMML container there is no model to load, so the run stops here, before init.
        if (pmmlContainer == null) {
            if (log.isEnabledFor(Level.ERROR)) {
                log.error("The container of TCMXML is missing.");
            }
            throw new ACException(ACMessages.PMML_NOT_EXISTING, new Object[0]);
        }

        // These parsed parts are read later by init, getExecutionPlan and export; settings also
        // takes the T value from the stat XML.
        statXML = tcmParser.getStatXML();
        graph = tcmParser.getGraph();
        tsdpOutput = tcmParser.getTsdpOutput();
        settings.setT(statXML.getT());
    }
}
