/*
 * Drives HTCM model building: it collects parameters, the data model and input containers, builds
 * a parallel plan from worker plans, and when the outstanding-plan counter runs out writes one
 * combined output container. init, setDataModel and setContainers must come before
 * getExecutionPlan, because parsing reads the container parser and data model. State moves from
 * Loaded to Initialized during parsing, to Running once a plan exists, and to Finished after the
 * output is written. getContainerChannel returns a channel only in Finished.
 */
package com.qualara.ac.htcm.modeling;

import com.qualara.ac.acbase.ACConstants;
import com.qualara.ac.acbase.ACDirectorDescriptor;
import com.qualara.ac.acbase.channels.ContainerUtils;
import com.qualara.ac.acbase.mr.ACMRJobsLog;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.VarListHelper;
import com.qualara.ac.acmetadata.Variable;
import com.qualara.ac.actimeseries.meta.FieldID;
import com.qualara.ac.htcm.modeling.mr.TCMExecPlanBuilder;
import com.qualara.ac.htcm.modeling.output.ExporterHelper;
import com.qualara.ac.htcm.modeling.setting.InputContainerParser;
import com.qualara.ac.htcm.modeling.setting.ParameterParser;
import com.qualara.ac.htcm.modeling.setting.Setting;
import com.qualara.ac.htcm.modeling.setting.SupportedParameter;
import com.qualara.analyticframework.api.container.MetaData;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.container.WritableContainer;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.directorapi.ContainerConsumerDirector;
import com.qualara.analyticframework.directorapi.ContainerProducerDirector;
import com.qualara.analyticframework.directorapi.DataModelConsumer;
import com.qualara.analyticframework.directorapi.DirectorContext;
import com.qualara.analyticframework.directorapi.DirectorDescriptor;
import com.qualara.analyticframework.directorapi.DirectorExecutionResults;
import com.qualara.analyticframework.directorapi.IterativeExecutionDirector;
import com.qualara.analyticframework.directorapi.plans.ExecutionPlan;
import com.qualara.analyticframework.directorapi.plans.ParallelExecutionPlan;
import com.qualara.datamodel.DataModel;
import com.qualara.utilities.io.IOUtils;

import java.io.Closeable;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * HTCMDirector encapsulates all analytical functionalities of the director part.
 * HTCMDirector delivers the director descriptor, initializes director module,
 * creates execution plan as per request, parses parameter used by the execution
 * plans etc.
 * 
 */
public class HTCMDirector implements IterativeExecutionDirector, DataModelConsumer,
        ContainerConsumerDirector, ContainerProducerDirector {

    // -----------------------------------------------------------------------------
    // logging module
    // -----------------------------------------------------------------------------
    private static final Logger log = Logger.getLogger(HTCMDirector.class);

    /**
     * Set on the first postAnalyze call made while Running, before the export check, and reported
     * by finished().
     */
    private boolean mrDone = false;

    private Parameters parameters = null;
    private DataModel dataModel = null;
    /**
     * Built from the data model and parameters during parsing; later used to encode segment values
     * and for the statistics export.
     */
    private VarList varList = null;;

    private DirectorContext context = null;
    /**
     * Starting at Loaded lets parseParameter run its one-time parsing.
     */
    private ACConstants.State state = ACConstants.State.Loaded;

    /**
     * Filled by ParameterParser, then read by the plan builder, segmentIDs and the statistics
     * export.
     */
    private Setting setting = new Setting();

    /**
     * Null until setContainers runs, yet parsing, plan building and postAnalyze all dereference
     * it.
     */
    private InputContainerParser inputContainerParser = null;

    /**
     * Receives the one finished output container; OutputContainerChannel iterates this same list.
     */
    private List<ReadableContainer> outputContainer = new ArrayList<ReadableContainer>();
    private ACMRJobsLog timeLog = new ACMRJobsLog();

    /**
     * Starts at the plan count and is decremented by each postAnalyze call while Running.
     */
    private int numberOfTCMPlan = 0;
    /** the segment of each TCM plan, one value per dimension ("" when not segmented) */
    private List<List<String>> segments = null;

    public DirectorDescriptor getDescriptor() {
        if (log.isEnabledFor(Level.INFO)) {
            log.info("+");
        }

        return new ACDirectorDescriptor("htcm", "htcm", "director component of HTCM engine",
                SupportedParameter.getSupportedParameters());
    }

    public void init(Parameters parameters, DirectorContext context) {
        if (log.isEnabledFor(Level.INFO)) {
            log.info("+");
        }

        this.parameters = parameters;
        this.context = context;

        if (log.isEnabledFor(Level.INFO)) {
            log.info("-");
        }
    }

    public void setDataModel(DataModel dataModel) {
        if (log.isEnabledFor(Level.DEBUG)) {
            log.debug("+");
        }

        // the dataModel can be null
        this.dataModel = dataModel;
        // A null data model is only logged and still passed to VarListHelper during parsing.
        if ((dataModel == null) && log.isEnabledFor(Level.INFO))
            log.info("Input datamodel object is null");
    }

    public void setContainers(ContainerChannel containerChannel) {
        if (log.isEnabledFor(Level.DEBUG)) {
            log.debug("+");
        }

        // A fresh parser on each call replaces any earlier one, so only the last channel supplied
        // is used.
        inputContainerParser = new InputContainerParser();
        inputContainerParser.parse(containerChannel);
        if (log.isEnabledFor(Level.DEBUG)) {
            log.debug("-");
        }
    }

    public ExecutionPlan getExecutionPlan() {
        if (log.isEnabledFor(Level.INFO)) {
            log.info("+");
        }

        // Timing starts before parsing, so parsing and plan creation fall inside the
        // model_building job.
        timeLog.startMRJob("model_building");
        parseParameter();
        ExecutionPlan execPlan = createTCMExecutionPlan();
        // Running is set even when parsing was skipped because the state had already moved past
        // Loaded; postAnalyze only acts in this state.
        state = ACConstants.State.Running;

        if (log.isEnabledFor(Level.INFO)) {
            log.info("-");
        }

        return execPlan;
    }

    public DirectorExecutionResults postAnalyze(
            DirectorExecutionResults previousResults) {

        if (log.isEnabledFor(Level.INFO)) {
            log.info("+");
        }

        if (log.isEnabledFor(Level.INFO)) {
            log.info("HTCMDirector.postAnalyze()");
        }

        if (state == ACConstants.State.Running) {

            if (log.isEnabledFor(Level.DEBUG))
                log.debug("numberOfWorkerPlan:" + numberOfTCMPlan);
            // Export happens only on the call that takes the counter to -1: with 2 plans the calls
            // leave 1, 0, then -1, so the third call exports.
            numberOfTCMPlan--;

            mrDone = true;
            if (numberOfTCMPlan == -1) {
                timeLog.endOfMRComputation();

                MetaData metaData = ContainerUtils.createPMMLMetaData();
                WritableContainer tcmOutput = context.getContainerService().buildContainer(
                        "HTCMOutput", metaData);
                tcmOutput.open();

                // The finally block closes the parser and output container even if an export
                // throws; the exception then skips the add below, so the state stays Running.
                try {
                // Worker results are exported with the segment IDs, which segmentIDs lists in the
                // builder's segment order.
                ExporterHelper.exportTCMXML(tcmOutput, metaData, previousResults.iterator(), segmentIDs());
                InputStream hierarchy = inputContainerParser.getInputContainerStreamHierarchy();
                // The input hierarchy stream is copied unchanged into the output as
                // Hierarchy.json.
                ContainerUtils.copyToContainer(tcmOutput, metaData, "Hierarchy.json", hierarchy);
                ExporterHelper.exportStatXML(tcmOutput, varList, dataModel, parameters, this.setting);
                ExporterHelper.exportTSDPJson(tcmOutput, inputContainerParser
                .getInputContainerStream());
                } finally {
                inputContainerParser.close();
                IOUtils.close(new Closeable[] { tcmOutput });
                }
                outputContainer.add(tcmOutput.asReadableContainer());
                state = ACConstants.State.Finished;

                timeLog.endOfContoller();
                timeLog.dumpLogInfo();
            }

            if (log.isEnabledFor(Level.INFO)) {
                log.info("-");
            }

            // Worker results are handed back to the framework unchanged.
            return previousResults;
        } else {
            if (log.isEnabledFor(Level.INFO)) {
                log.info("state != Initialized");
            }
            if (log.isEnabledFor(Level.INFO)) {
                log.info("- empty");
            }

            // Any call outside Running, including a repeat after Finished, gets null.
            return null;
        }
    }

    public boolean finished() {
        if (log.isEnabledFor(Level.INFO)) {
            log.info("finished():" + mrDone);
        }
        return mrDone;
    }

    public int getNumIterationsHint() {
        if (log.isEnabledFor(Level.DEBUG)) {
            log.debug("getNumIterationsHint");
        }

        // Asks the framework for a single iteration.
        return 1;
    }

    public ContainerChannel getContainerChannel() {
        if (log.isEnabledFor(Level.INFO)) {
            log.info("+");
        }

        if (ACConstants.State.Finished == this.state) {
            if (log.isEnabledFor(Level.INFO)) {
                log.info("-");
            }
            // A new channel is made on each call, all over the same output list.
            return new OutputContainerChannel("HTCM_OutputContainerChannel", outputContainer);
        } else {
            if (log.isEnabledFor(Level.INFO)) {
                log.info("- empty");
            }
            return null;
        }
    }

    /**
     * parse parameters into the setting, once while the director is loaded
     */
    private void parseParameter() {
        if (log.isEnabledFor(Level.INFO))
            log.info("+");

        // Parsing runs only while Loaded, so a later getExecutionPlan reuses the existing setting
        // and varList.
        if (state == ACConstants.State.Loaded) {
            varList = VarListHelper.createVarList(this.dataModel, parameters);

            ParameterParser parameterParser = new ParameterParser();

            // Both the container stream and its hierarchy stream come from the same parser set by
            // setContainers.
            parameterParser.parse(setting, parameters, varList, inputContainerParser
                    .getInputContainerStream(), inputContainerParser
                    .getInputContainerStreamHierarchy());
            state = ACConstants.State.Initialized;
        }

        if (log.isEnabledFor(Level.INFO))
            log.info("-");
    }

    /**
     * The name of each segment's model in the output, its FieldID: the code of its value in each
     * dimension (-1 for a dimension that is not segmented), e.g. "0" for the first region.
     */
    private List<String> segmentIDs() {
        List<String> result = new ArrayList<String>(segments.size());
        List<String> dimNames = setting.getDimensionFieldNameList();
        for (List<String> segment : segments) {
            int[] codes = new int[segment.size()];
            for (int i = 0; i < codes.length; i++) {
                Variable var = varList.getVar(dimNames.get(i));
                // An empty value marks an unsegmented dimension and gets the wildcard code; any
                // other value is converted to the variable's storage type and encoded as an int.
                // Position i must match the i-th dimension field name, so ["", "East"] gives
                // [wildcard, encoded "East"].
                codes[i] = segment.get(i).isEmpty() ? FieldID.encodedWildcard
                        : (int) var.getEncoder().encodeConst(VarListHelper.toDataVal(segment.get(i), var.getStorage()));
            }
            // The FieldID's string form becomes the model's name in the output.
            result.add(new FieldID(codes).toString());
        }
        return result;
    }

    /**
     * create execution plan for MR part of TCM computation
     * 
     * @return ExecutionPlan for MR job
     */
    private ExecutionPlan createTCMExecutionPlan() {

        TCMExecPlanBuilder builder = new TCMExecPlanBuilder(setting, parameters, inputContainerParser);
        // Segments are kept from the same builder as the plans, so postAnalyze can pair results
        // with segmentIDs.
        segments = builder.getSegments();
        List<ExecutionPlan> plan = builder.getPlans();

        // The counter starts at the number of worker plans; postAnalyze counts it down.
        numberOfTCMPlan = plan.size();
        if (log.isEnabledFor(Level.INFO)) {
            log.info("numberOfWorkerPlan: " + numberOfTCMPlan);
        }

        // Create the execution plan. The execution plan contains one
        // plan which is made of the worker plans.
        return new ParallelExecutionPlan(plan);
    }

}
