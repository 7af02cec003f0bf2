/*
 * Directs the rra analysis as an iterative director. `setContainers` must supply the prior result
 * container before `init`. `init` parses that container's XML for a data model, variables and a
 * data summary, builds settings and an `Analysis`, and checks the summary against the variables.
 * `getExecutionPlan` asks the factory for a MULTIKEY_DATA_DESCRIPTIVE plan fed with the summary.
 * `postAnalyze` finalizes the first job result into a data-descriptive result, which ends the
 * loop; it then runs `runRRA` and exports the results as "RRAOutput.json" into `outputContainers`.
 * `getContainerChannel` exposes those containers once the state is Finished.
 */
package com.qualara.ac.sdp.rra;

import com.qualara.ac.acbase.ACConstants;
import com.qualara.ac.acbase.ACDirectorDescriptor;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmapreduce.Finalizer;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.VarListHelper;
import com.qualara.ac.sdp.analysis.Analysis;
import com.qualara.ac.sdp.base.MutableParameters;
import com.qualara.ac.sdp.base.SDPMessageService;
import com.qualara.ac.sdp.base.SDPUtils;
import com.qualara.ac.sdp.base.StatXMLParser;
import com.qualara.ac.sdp.datadescriptive.DataDescriptiveRedResult;
import com.qualara.ac.sdp.datasummary.DataSummaryResult;
import com.qualara.ac.sdp.i18n.Messages;
import com.qualara.ac.sdp.mr.SDPMapReduceFactory;
import com.qualara.ac.sdp.output.SDPOutput;
import com.qualara.ac.sdp.output.SDPParamFilter;
import com.qualara.ac.sdp.output.SDPResults;
import com.qualara.ac.sdp.settings.DataSummarySettings;
import com.qualara.ac.sdp.settings.SDPJobType;
import com.qualara.ac.sdp.settings.SDPSettings;
import com.qualara.ac.sdp.settings.SDPSupportedParameters;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.parameters.Parameter;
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
import com.qualara.datamodel.DataModel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Director of the rra component in SDP engine.
 */
public class RRADirector implements IterativeExecutionDirector, DataModelConsumer, ContainerProducerDirector, ContainerConsumerDirector {
    private static final Logger log = Logger.getLogger(RRADirector.class);

    /**
     * Copy of the caller's parameters, with "isSupportListField" and "isRunRRA" added as true in
     * `init`.
     */
    private MutableParameters parameters = null;
    /**
     * `init` replaces it with the model parsed from the container, whatever `setDataModel` set
     * earlier.
     */
    private DataModel dataModel = null;
    /**
     * First taken from the XML, then rebuilt in `init` from the data model and parameters.
     */
    private VarList varList = null;
    private DirectorContext context = null;
    /**
     * Filled by `SDPOutput.export` when the loop finishes.
     */
    private List<ReadableContainer> outputContainers = new ArrayList<ReadableContainer>();
    private SDPSettings sdpSettings = null;
    private DataSummarySettings dsSettings = null;
    private ACConstants.State state = ACConstants.State.Loaded;
    private SDPResults sdpResults = new SDPResults();
    /**
     * Parsed and verified in `init`. `getExecutionPlan` substitutes an empty result if it is still
     * null.
     */
    private DataSummaryResult dsResult = null;
    private DataDescriptiveRedResult ddResult = null;
    /**
     * `init` sets DATA_DESCRIPTIVE, then `getExecutionPlan` switches it to
     * MULTIKEY_DATA_DESCRIPTIVE, the only type `digestJobResult` finalizes.
     */
    private SDPJobType jobType = SDPJobType.UNKNOWN;
    /**
     * Set to 1 in `init` and reported as the iteration hint.
     */
    private int numOfMRJobs = 0;
    /**
     * Set by `digestJobResult` for any job type; `finished` returns it.
     */
    private boolean isStop = false;
    private Analysis analysis = null;
    /**
     * Set by `setContainers`; `init` needs it non-null.
     */
    private ContainerChannel deResultContainer;

    /**
     * Returns a director descriptor.
     *
     */
    @Override
    public DirectorDescriptor getDescriptor() {
        if (log.isEnabledFor(Level.INFO)) {
            log.info("Enter getDescriptor");
        }
        return new ACDirectorDescriptor("sdp", "rra",
                "director component of rra component of SDP engine",
            SDPSupportedParameters.getSupportedParameters());
    }

    /**
     * Receives parameters from upstream component.
     *
     * @param parameters -- Component parameter(s) defined by user.
     * @param context -- The runtime information of component
     */
    @Override
    public void init(Parameters parameters, DirectorContext context) {
        this.parameters = new MutableParameters(parameters);
        this.parameters.setParameter(Parameter.makeBoolParam("isSupportListField", true));
        this.parameters.setParameter(Parameter.makeBoolParam("isRunRRA", true));
        this.context = context;
        // Registers the context's message service with the shared SDP message service instance
        // before any parsing.
        SDPMessageService.getIntance().setMessageService(context.getMessageService());
        StatXMLParser xmlParser = null;
        // Without a container, `init` throws NULL_CONTAINER. This happens outside the try block,
        // so it is not logged, and `state` stays Loaded.
        if (deResultContainer != null) {
            xmlParser = new StatXMLParser(deResultContainer, this.parameters);
            xmlParser.parseXML();
            this.varList = xmlParser.getVarList();
            this.dataModel = xmlParser.getDataModel();
        } else {
            throw new ACException(Messages.NULL_CONTAINER);
        }

        try {
            // The variable list from the XML is replaced by one built from the parsed data model
            // and the extended parameters.
            varList = VarListHelper.createVarList(dataModel, this.parameters);
            sdpSettings = new SDPSettings();
            sdpSettings.parseAndValidateParams(this.parameters, varList);
            dsSettings = sdpSettings.getDataSummarySettings();
            dsSettings.parseParameters(this.parameters, varList);
            analysis = new Analysis(sdpSettings, dsSettings, varList);
            // Reads the data summary from the same parsed container using the data-summary
            // settings, then checks it against the variables before the director counts as
            // initialized.
            dsResult = xmlParser.getDataSummaryResult(dsSettings);
            SDPUtils.verifyDataSummaryResult(dsSettings, varList, dsResult);
            jobType = SDPJobType.DATA_DESCRIPTIVE;
            numOfMRJobs = 1;
            this.state = ACConstants.State.Initialized;
        } catch (ACException e) {
            // An ACException is logged and rethrown; any other exception is wrapped as
            // UNKNOWN_ERROR. In both cases `state` stays Loaded.
            if (log.isEnabledFor(Level.ERROR)) {
                log.error("Error occurred:" + e + "Error message:" + e.getMessage(), e);
            }
            throw e;
        } catch (Exception e) {
            throw new ACException(e, ACMessages.UNKNOWN_ERROR);
        }
    }

    /**
     * Creates MapReduce jobs and the execution plan.
     *
     */
    @Override
    public ExecutionPlan getExecutionPlan() {
        SDPMapReduceFactory mrfactory = new SDPMapReduceFactory();
        ExecutionPlan plan = null;
        if (dsResult == null) {
            dsResult = new DataSummaryResult();
        }
        jobType = SDPJobType.MULTIKEY_DATA_DESCRIPTIVE;
        // The data summary result is passed as two arguments to the plan.
        plan = mrfactory.createExecutionPlan(jobType.toString(), parameters, dsResult, dsResult, sdpSettings);
        return plan;
    }

    /**
     * Collects results from MapReduce jobs.
     *
     * @param previousResults -- The data structure that keeps all the result information.
     */
    @Override
    public DirectorExecutionResults postAnalyze(DirectorExecutionResults previousResults) {
        // Only the first result is digested; any further results are not read.
        Iterator<DirectorExecutionResults.Result> it = previousResults.iterator();
        if(it.hasNext()) {
            DirectorExecutionResults.Result result = it.next();
            try {
                digestJobResult(result, jobType);
            } catch (Exception e) {
                // Any exception during digestion, including an ACException, is wrapped in a new
                // UNKNOWN_ERROR.
                throw new ACException(e, ACMessages.UNKNOWN_ERROR);
            }
        } else {
            // With no result, `isStop` is unchanged, so unless the loop had already stopped,
            // `previousResults` is returned as it is.
            if(log.isEnabledFor(Level.ERROR)) {
                log.error("it.hasNext() is false");
            }
        }

        // True after any digested result, since both branches of `digestJobResult` set `isStop`.
        if(finished()) {
            digestAnalyzeResult();

            //Export results to file
            SDPParamFilter filter = new SDPParamFilter();

            // Writes the analysis results for the current data model, settings and variables into
            // "RRAOutput.json", adding the created containers to `outputContainers`.
            SDPOutput.export(context.getContainerService(), dataModel, "RRAOutput.json", sdpSettings, parameters, filter, varList, sdpResults, outputContainers);
            state = ACConstants.State.Finished;
            // The reducer's serialized statistics are internal; the output is the container.
            return new DirectorExecutionResults();
        }
        // Returned unchanged while the loop continues.
        return previousResults;
    }

    /**
     * Returns the container channel that contains the output result.
     *
     */
    @Override
    public ContainerChannel getContainerChannel() {
        // Null until `postAnalyze` has exported the results.
        if(state == ACConstants.State.Finished) {
            return SDPUtils.createContainerChannel(outputContainers, "outputContainerChannel");
        }
        return null;
    }

    @Override
    public void setDataModel(DataModel model) {
        this.dataModel = model;
        // A null model is only logged; it is still stored.
        if (this.dataModel == null && log.isEnabledFor(Level.ERROR)) {
            log.error("Input datamodel object is null");
        }
     }

    /**
     * Indicates whether the loop finishes.
     *
     */
    @Override
    public boolean finished() {
        return isStop;
    }

    /**
     * Returns the numbers of MapReduce jobs.
     *
     */
    @Override
    public int getNumIterationsHint() {
        return numOfMRJobs;
    }

    /**
     * The finalizer gets no variable list and gets shared data prepared from `dsResult`. It merges
     * the reducer records from the result's channel, and its result is cast to
     * DataDescriptiveRedResult. A failed cast surfaces in `postAnalyze` as UNKNOWN_ERROR.
     */
    private void digestJobResult(DirectorExecutionResults.Result result, SDPJobType jobType) {
        if(jobType.equals(SDPJobType.MULTIKEY_DATA_DESCRIPTIVE)) {
            Finalizer finalizer = new
                    SDPMapReduceFactory().createFinalizer(SDPJobType.MULTIKEY_DATA_DESCRIPTIVE.toString());
            finalizer.initFinalizer(parameters, null, SDPUtils.prepareSharedData(dsResult));
            finalizer.mergeReducerResults(result.asRecordChannel().getRecordIterator());
            ddResult = (DataDescriptiveRedResult)finalizer.getFinalizerResult();
            isStop = true;
        } else {
            isStop = true;
        }
    }

    private void digestAnalyzeResult() {
        // The analysis needs the data-descriptive result set before `runRRA`; `sdpResults` is then
        // taken from it.
        analysis.setDdResult(ddResult);
        analysis.runRRA();
        sdpResults = analysis.getSdpResults();
    }

    @Override
    public void setContainers(ContainerChannel containerChannel) {
        // Must be called before `init`, which parses this container.
        this.deResultContainer = containerChannel;
    }
}
