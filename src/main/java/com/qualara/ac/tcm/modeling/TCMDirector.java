/*
 * Runs TCM model building as an iterative director. init keeps the parameters and puts a wrapped
 * message service into the settings, and setDataModel and setContainers supply the data model and
 * the parsed input containers. getExecutionPlan then parses the settings and returns either a
 * task-parallel plan or one delegate plan per batch of fields, each run by the "worker" director.
 * postAnalyze counts down the worker plans; when the counter reaches -1 it merges the workers'
 * result containers into one output container of graph, model, statistics and TSDP entries.
 * setContainers must run before getExecutionPlan, because parsing reads the input container
 * stream, and getContainerChannel yields output only once the state is Finished.
 */
package com.qualara.ac.tcm.modeling;

import com.qualara.ac.acbase.ACConstants;
import com.qualara.ac.acbase.ACDirectorDescriptor;
import com.qualara.ac.acbase.ACMRJobsLog;
import com.qualara.ac.acbase.ACSerializationUtils;
import com.qualara.ac.acbase.MutableParameters;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.ACMessageService;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.VarListHelper;
import com.qualara.ac.tcm.TargetPredictorGraph;
import com.qualara.ac.tcm.Utility;
import com.qualara.ac.tcm.i18n.Messages;
import com.qualara.ac.tcm.modeling.base.TaskParallelJobPlan;
import com.qualara.ac.tcm.modeling.output.ExporterHelper;
import com.qualara.ac.tcm.modeling.output.InputContainerParser;
import com.qualara.ac.tcm.modeling.output.MessageWraper;
import com.qualara.ac.tcm.modeling.output.OutputContainerChannel;
import com.qualara.ac.tcm.modeling.parameter.ParameterBuilder;
import com.qualara.ac.tcm.modeling.parameter.ParameterParser;
import com.qualara.ac.tcm.modeling.parameter.Settings;
import com.qualara.ac.tcm.modeling.parameter.SupportedParameter;
import com.qualara.analyticframework.api.container.MetaData;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.container.WritableContainer;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.ContainerIterator;
import com.qualara.analyticframework.directorapi.ContainerConsumerDirector;
import com.qualara.analyticframework.directorapi.ContainerProducerDirector;
import com.qualara.analyticframework.directorapi.DataModelConsumer;
import com.qualara.analyticframework.directorapi.DirectorContext;
import com.qualara.analyticframework.directorapi.DirectorDescriptor;
import com.qualara.analyticframework.directorapi.DirectorExecutionResults;
import com.qualara.analyticframework.directorapi.IterativeExecutionDirector;
import com.qualara.analyticframework.directorapi.plans.DelegateExecutionPlan;
import com.qualara.analyticframework.directorapi.plans.ExecutionPlan;
import com.qualara.analyticframework.directorapi.plans.ParallelExecutionPlan;
import com.qualara.datamodel.DataModel;
import com.qualara.utilities.io.IOUtils;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class TCMDirector implements IterativeExecutionDirector,
        DataModelConsumer, ContainerConsumerDirector,
        ContainerProducerDirector {

    private static final Logger log = Logger.getLogger(TCMDirector.class);
    /**
     * Set on the first postAnalyze call made while Running and returned by finished(), regardless
     * of how many worker plans remain.
     */
    private boolean mrDone = false;
    private MutableParameters parameters = null;
    private DataModel dataModel = null;
    //parsed from dataModel and parameters together
    private VarList varList = null;
    private DirectorContext context = null;
    /**
     * Lifecycle state: parseParameter acts only in Loaded, postAnalyze only in Running, and
     * getContainerChannel returns output only in Finished; read errors during export set Failed.
     */
    private ACConstants.State state = ACConstants.State.Loaded;
    private Settings setting;
    private InputContainerParser inputContainerParser = null;
    /**
     * Receives the single merged result container at the end of postAnalyze; empty until then.
     */
    private List<ReadableContainer> outputContainer = new ArrayList<ReadableContainer>();
    /**
     * Countdown of worker plans; only the data-parallel path sets it to the plan count, so the
     * task-parallel path keeps 0 and exports on the first postAnalyze call.
     */
    private int numberOfWorkerPlan = 0;
    private ACMRJobsLog timeLog = new ACMRJobsLog();
    
    public TCMDirector() {
        // Created here rather than in init, so init can attach the message service and
        // parseParameter can later fill the remaining settings into the same object.
        setting = new Settings();
    }
    
    @Override
    public DirectorDescriptor getDescriptor() {
        return new ACDirectorDescriptor("tcm", "tcm",
                "director component of TCM engine",
                SupportedParameter.getSupportedParameters());
    }
    
    @Override
    public void init(Parameters parameters, DirectorContext context) {
        this.parameters = new MutableParameters(parameters);
        this.context = context;
        // The wrapped service is read back in exportWarningTCMXML to re-send warnings that workers
        // serialized in msg_ entries; without it those entries are skipped.
        setting.setMessageService(new ACMessageService(
                context.getMessageService()));
    }
    
    @Override
    public ExecutionPlan getExecutionPlan() {
        log.trace("+");
        // Starts the timing log that endOfMRComputation and endOfContoller close in postAnalyze.
        timeLog.startMRJob("model_building");
        parseParameter();
        ExecutionPlan execPlan = createTCMExecutionPlan();
        // Set only after the plan is built, so a failure in parsing or planning leaves the state
        // unchanged and postAnalyze then returns null.
        state = ACConstants.State.Running;
        log.trace("-");
        return execPlan;
    }
    
    @Override
    public DirectorExecutionResults postAnalyze(
            DirectorExecutionResults previousResults) {
        if (log.isEnabledFor(Level.DEBUG)) {
            log.debug("+");
        }
        if (state == ACConstants.State.Running) {
            if (log.isEnabledFor(Level.INFO)) {
                log.info("numberOfRemainingWorkerPlans:" + numberOfWorkerPlan);
            }
            // Each call decrements, and the export runs only when the value hits exactly -1. For
            // example, with 3 data-parallel plans the counter goes 2, 1, 0 and reaches -1 on the
            // fourth call; later calls pass below -1 without exporting again.
            numberOfWorkerPlan--;
            mrDone = true;
            if (numberOfWorkerPlan == -1) {
                //export graph, models, statistics and TSDP json into the output container, then update state
                timeLog.endOfMRComputation();
                MetaData metaData = Utility.createPMMLMetaData();
                // The container takes its name from setting.getTCMXMLContainerName and uses PMML
                // metadata, which the copy calls below also apply to each entry.
                WritableContainer writableContainer = context
                        .getContainerService().buildContainer(
                                setting.getTCMXMLContainerName(), metaData);
                writableContainer.open();
                try {
                // Graph and model entries come from the worker results; this throws NO_MODEL_BUILT
                // when no tcm_ entry was found.
                exportWarningTCMXMLGraph(writableContainer, metaData,
                        previousResults);
                ExporterHelper.exportStatXML(writableContainer, varList,
                        dataModel, parameters, setting);
                ExporterHelper.exportTSDPJson(writableContainer, 
                        inputContainerParser.getInputContainerStream());
                } finally {
                // The finally closes the input parser and the output container even when an export
                // throws; only on success is the readable container added and the state set to
                // Finished.
                inputContainerParser.close();
                //finish exporting and close the container
                IOUtils.close(writableContainer);
                }
                outputContainer.add(writableContainer.asReadableContainer());
                state = ACConstants.State.Finished;
                timeLog.endOfContoller();
                timeLog.dumpLogInfo();
            }
            // While Running, each call returns the same results it was given; outside Running the
            // method returns null.
            return previousResults;
        } else {
            if (log.isEnabledFor(Level.DEBUG)) {
                log.debug("state != Initialized");
            }
            return null;
        }
    }
    
    @Override
    public void setDataModel(DataModel dataModel) {
        log.trace("+");
        this.dataModel = dataModel;
        if (dataModel == null) {
            log.trace("Input datamodel object is null");
        }
    }

    @Override
    public ContainerChannel getContainerChannel() {
        log.trace("+");
        // Before Finished there is no merged output yet, so callers get null.
        if (ACConstants.State.Finished == state) {
            log.trace("-");
            return new OutputContainerChannel("TCM_OutputContainerChannel",
                    outputContainer);
        } else {
            return null;
        }
    }
    
    private void parseParameter() {
        log.trace("+");
        // The guard makes parsing happen once; repeated getExecutionPlan calls reuse the existing
        // varList and settings.
        if (state == ACConstants.State.Loaded) {
            // Combines the data model stored by setDataModel with the parameters.
            varList = VarListHelper.createVarList(dataModel, parameters);

            ParameterParser parameterParser = new ParameterParser();
            // Reads inputContainerParser, so setContainers must already have run or this throws a
            // NullPointerException.
            parameterParser.parse(setting, parameters, varList,
                    inputContainerParser.getInputContainerStream());
            if (log.isEnabledFor(Level.DEBUG)) {
                log.debug("maxNumberOfPredictor:"
                        + setting.getMaxNumberOfPredictor());
            }
            state = ACConstants.State.Initialized;
        }

    }
    
    private ExecutionPlan generateExecutionPlan(final Parameters parameter) {
        // Each delegate plan runs the "worker" director of the "tcm" module with its own job
        // parameters, and every plan shares the channel of the parsed input containers.
        ExecutionPlan plan = new DelegateExecutionPlan() {
            
            @Override
            public String getModuleId() {
                return "tcm";
            }
            
            @Override
            public String getDirectorId() {
                return "worker";
            }
            
            @Override
            public Parameters getParameters() {
                return parameter;
            }
            
            @Override
            public ContainerChannel getInputContainers() {
                return inputContainerParser.getContainerChannel();
            }
        };
        return plan;
    }
    
    private void exportWarningTCMXMLGraph(WritableContainer writableContainer,
            MetaData metaData, DirectorExecutionResults previousResults) {
        // Makes two passes over the results with fresh iterators. The graph pass must finish
        // first, because the second pass uses graph.isTarget to decide which ar_ entries to copy.
        TargetPredictorGraph graph = exportTCMGraph(writableContainer,
                previousResults.iterator());
        exportWarningTCMXML(writableContainer, metaData,
                previousResults.iterator(), graph);
    }
    
    @Override
    public void setContainers(ContainerChannel containerChannel) {
        log.trace("+");
        // Parsing happens here at once; postAnalyze closes the parser after the TSDP export.
        inputContainerParser = new InputContainerParser();
        inputContainerParser.parse(containerChannel);
        log.trace("-");
    }
    
    private TargetPredictorGraph exportTCMGraph(
            WritableContainer writableContainer,
            Iterator<DirectorExecutionResults.Result> it) {
        if (log.isEnabledFor(Level.DEBUG)) {
            log.debug("+");
        }
        TargetPredictorGraph graph = new TargetPredictorGraph();
        try {
            
            while (it.hasNext()) {
                DirectorExecutionResults.Result result = it.next();
                log.trace("filePathOfResult: " + result);
                log.trace("resultType:" + result.getType());
                if (result.getType() == DirectorExecutionResults.Result.ResultType.CONTAINER) {
                    ContainerChannel channel = result.asContainerChannel();
                    ContainerIterator inContainerIterator = channel
                            .getContainerIterator();
                    while (inContainerIterator.hasNext()) {
                        ReadableContainer inContainer = inContainerIterator
                                .next();
                        inContainer.open();
                        try {
                        for (String entryName : inContainer.getEntriesSet()) {
                            // Each grap_ entry holds one serialized target name followed by its
                            // list of predictors, which the graph merges.
                            if (entryName.startsWith("grap_")) {
                                DataInputStream dis = new DataInputStream(
                                        Utility.getContainerEntry(inContainer,
                                                entryName));
                                try {
                                    String target = ACSerializationUtils
                                            .readString(dis);
                                    List<String> predictors = ACSerializationUtils
                                            .readStringArrayList(dis);
                                    graph.update(target, predictors);
                                } finally {
                                    IOUtils.close(dis);
                                }
                            }
                        }
                        } finally {
                        IOUtils.close(inContainer);
                        }
                    }
                }
            }
        } catch (IOException e) {
            // Any read error marks the director Failed and surfaces as a generic ACException; the
            // IOException itself is not passed on.
            state = ACConstants.State.Failed;
            throw new ACException("error", ACMessages.UNKNOWN_ERROR);
        }
        // Called once, after all entries are merged and before the graph is written to the output
        // container.
        graph.finalizeUpdate();
        ExporterHelper.exportGraph(writableContainer, graph);
        if (log.isEnabledFor(Level.DEBUG)) {
            log.debug("-");
        }
        return graph;
    }
    
    private void exportWarningTCMXML(WritableContainer writableContainer,
            MetaData metaData,
            Iterator<DirectorExecutionResults.Result> it,
            TargetPredictorGraph graph) {
        if (log.isEnabledFor(Level.DEBUG)) {
            log.debug("+");
        }
        // Counts copied tcm_ entries; a count of zero after all results throws NO_MODEL_BUILT.
        int models = 0;
        try {
            // Targets whose AR model was already copied, so an ar_ entry for the same target from
            // another worker is written only once.
            Set<String> ARTargets = new HashSet<String>();
            // A 200 KiB scratch buffer reused by every copyToContainer call.
            byte[] buffer = new byte[200 * 1024];
            while (it.hasNext()) {
                DirectorExecutionResults.Result result = it.next();
                log.trace("filePathOfResult: " + result);
                log.trace("resultType:" + result.getType());
                if (result.getType() == DirectorExecutionResults.Result.ResultType.CONTAINER) {
                    ContainerChannel channel = result.asContainerChannel();
                    ContainerIterator inContainerIterator = channel
                            .getContainerIterator();
                    while (inContainerIterator.hasNext()) {
                        ReadableContainer inContainer = inContainerIterator
                                .next();
                        inContainer.open();
                        try {
                        for (String entryName : inContainer.getEntriesSet()) {
                            InputStream is = Utility.getContainerEntry(
                                    inContainer, entryName);
                            try {
                            if (entryName.startsWith("ar_")) {
                                // The target name lies between the prefix and the first '.', so
                                // the entry name must contain a '.'; for example ar_sales.xml
                                // gives sales, which is written as sales.xml.
                                String targetName = entryName.substring("ar_".length(),
                                        entryName.indexOf('.'));
                                // AR models are copied only for series that are not targets in the
                                // graph, and only the first one seen for each name.
                                if (!graph.isTarget(targetName)
                                        && !ARTargets.contains(targetName)) {
                                    Utility.copyToContainer(writableContainer,
                                            metaData, targetName + ".xml", is,
                                            buffer);
                                    ARTargets.add(targetName);
                                }
                            } else if (entryName.startsWith("msg_")) {
                                ACMessageService msgService = setting
                                        .getMessageService();
                                if (msgService != null) {
                                    if (log.isEnabledFor(Level.WARN)) {
                                        log.warn("report warningMessage:");
                                    }
                                    DataInputStream dis = new DataInputStream(is);
                                    // Each wrapper carries a message code and parameter; fromCode
                                    // turns the code back into a Messages constant, and the
                                    // warning is re-sent through the director's service.
                                    List<MessageWraper> msgList = ACSerializationUtils
                                            .readObjectArrayList(
                                                    MessageWraper.class, dis);
                                    for (MessageWraper msgWrapper : msgList) {
                                        Messages msg = Messages
                                                .fromCode(msgWrapper.getCode());
                                        ParameterParser.sendWarningMessage(
                                                msgService,
                                                msg,
                                                msgWrapper.getParam());
                                    }
                                    IOUtils.close(dis);
                                }
                            } else if (entryName.startsWith("tcm_")){
                                // Model entries are copied under their name without the tcm_
                                // prefix, so tcm_x.xml becomes x.xml, and each one is counted.
                                String noPrefixName = entryName.substring("tcm_".length());
                                Utility.copyToContainer(writableContainer,
                                        metaData, noPrefixName, is,
                                        buffer);
                                models++;
                            }
                            } finally {
                            // Every entry stream is closed here, including those with no matching
                            // prefix.
                            IOUtils.close(is);
                            }
                        }
                        } finally {
                        IOUtils.close(inContainer);
                        }
                    }
                }
            }
        } catch (IOException e) {
            state = ACConstants.State.Failed;
            throw new ACException("error", ACMessages.UNKNOWN_ERROR);
        }
        if (models == 0) {
            throw new ACException(Messages.NO_MODEL_BUILT);
        }
        if (log.isEnabledFor(Level.INFO)) {
            log.info("numberOfTCMModels: " + models);
        }
    }
    
    @Override
    public boolean finished() {
        // Reports mrDone, which becomes true on the first postAnalyze call made while Running.
        return mrDone;
    }
    
    @Override
    public int getNumIterationsHint() {
        return 1;
    }
    
    private ExecutionPlan createTCMExecutionPlan() {
        ExecutionPlan execPlan = null;
        // The flag parsed into the settings chooses between one task-parallel plan and a parallel
        // set of per-batch worker plans.
        if (setting.isUseTaskParallel()) {
            execPlan = createTaskParallelExecutionPlan();
        } else {
            execPlan = createDataParallelExecutionPlan();
        }
        return execPlan;
    }
    
    private ExecutionPlan createDataParallelExecutionPlan() {
        int n = setting.getFieldList().size();
        int b = setting.getModelsPerJob();
        // Ceiling division of fields by models per job: 10 fields with 4 per job give r = 1 and c
        // = 3 worker plans. Zero fields give no plans, and modelsPerJob must be nonzero.
        int r = (n % b == 0) ? 0 : 1;
        int c = (n / b + r);
        List<ExecutionPlan> plan = new ArrayList<ExecutionPlan>();
        for (int i = 0; i < c; i++) {
            // Job IDs are 1-based, running from 1 to c.
            Parameters workerParameter = ParameterBuilder.updateJobID(
                    parameters, i + 1);
            plan.add(generateExecutionPlan(workerParameter));
        }
        // Starts the postAnalyze countdown at the number of plans.
        numberOfWorkerPlan = plan.size();
        if (log.isEnabledFor(Level.INFO)) {
            log.info("numberOfParallePlans: " + numberOfWorkerPlan);
        }
        return new ParallelExecutionPlan(plan);
    }
    
    private ExecutionPlan createTaskParallelExecutionPlan() {
        return new TaskParallelJobPlan(parameters,
                inputContainerParser.getContainerChannel(), setting);
    }
}
