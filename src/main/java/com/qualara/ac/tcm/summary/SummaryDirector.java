/*
 * Runs the TCM model summary in a single iteration and writes the list of selected models as JSON
 * into one output container. init parses the settings. setContainers then reads the TCM PMML
 * container to load the target/predictor graph and the per-target XML entry names.
 * getExecutionPlan decides whether selection runs as a distributed ModelSelectorPlan or later in
 * this process. postAnalyze gathers the chosen models from either path, writes them out and marks
 * the run finished. getContainerChannel returns the output.
 */
package com.qualara.ac.tcm.summary;

import com.qualara.ac.acbase.ACDirectorDescriptor;
import com.qualara.ac.acbase.MutableParameters;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.tcm.TargetPredictorGraph;
import com.qualara.ac.tcm.Utility;
import com.qualara.ac.tcm.i18n.Messages;
import com.qualara.ac.tcm.summary.base.SummaryUtils;
import com.qualara.ac.tcm.summary.mr.ModelSelectorMapper;
import com.qualara.ac.tcm.summary.mr.ModelSelectorPlan;
import com.qualara.ac.tcm.summary.output.SelectedModelExporter;
import com.qualara.ac.tcm.summary.parameter.ParametersParser;
import com.qualara.ac.tcm.summary.parameter.SummarySetting;
import com.qualara.ac.tcm.summary.parameter.SupportedParameters;
import com.qualara.analyticframework.api.container.MetaData;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.container.WritableContainer;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.ContainerIterator;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.analyticframework.directorapi.ContainerConsumerDirector;
import com.qualara.analyticframework.directorapi.ContainerProducerDirector;
import com.qualara.analyticframework.directorapi.DirectorContext;
import com.qualara.analyticframework.directorapi.DirectorDescriptor;
import com.qualara.analyticframework.directorapi.DirectorExecutionResults;
import com.qualara.analyticframework.directorapi.IterativeExecutionDirector;
import com.qualara.analyticframework.directorapi.plans.ExecutionPlan;
import com.qualara.utilities.io.IOUtils;
import com.qualara.utilities.mimetype.MimeType;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class SummaryDirector implements IterativeExecutionDirector, ContainerConsumerDirector,
        ContainerProducerDirector {

    /**
     * A mutable copy of the incoming parameters, which is handed to ModelSelectorPlan.
     */
    MutableParameters parameters = null;
    DirectorContext context = null;
    /**
     * Filled in place by ParametersParser during init.
     */
    SummarySetting setting = new SummarySetting();
    private ContainerChannel inputContainer;
    /**
     * The PMML container found in setContainers. It is used by the local selection path.
     */
    private ReadableContainer tcmXMLContainer = null;
    private TargetPredictorGraph targetPredictGraph = new TargetPredictorGraph();
    /**
     * Receives the single summary container built in postAnalyze.
     */
    private List<ReadableContainer> outputContainer = new ArrayList<ReadableContainer>();
    private boolean done = false;
    /**
     * Set only when a distributed plan was returned. It tells postAnalyze to read the map results
     * instead of selecting locally.
     */
    private boolean bStartMR = false;
    /**
     * One entry name per target series, each ending in ".xml".
     */
    private List<String> targetEntryList = new ArrayList<String>();

    @Override
    public DirectorDescriptor getDescriptor() {
        return new ACDirectorDescriptor("tcm", "summary",
                "director component of TCM models summary", SupportedParameters.getSupportedParameters());
    }

    @Override
    public void init(Parameters parameters, DirectorContext context) {
        this.parameters = new MutableParameters(parameters);
        this.context = context;
        ParametersParser.parse(setting, this.parameters);
    }

    @Override
    public ExecutionPlan getExecutionPlan() {
        // Needs setContainers to have loaded the graph first. If no top-N count can be derived for
        // that many targets, the settings are rejected.
        if (SummaryUtils.getNumberOfTopN(setting, targetPredictGraph.getAllTargetSeries().size()) == 0) {
            throw new ACException(ACMessages.SETTINGS_ERROR);
        }
        // Distribution is chosen only when there are more targets than the threshold. Example:
        // with a threshold of 100, 150 targets return a plan, while 50 return null and postAnalyze
        // runs ModelSelectorMapper locally.
        if (targetEntryList.size() > setting.getThreshold4MR()) {
            ExecutionPlan plan = new ModelSelectorPlan(parameters, setting, inputContainer, targetEntryList);
            bStartMR = true;
            return plan;
        }
        return null;
    }

    @Override
    public DirectorExecutionResults postAnalyze(DirectorExecutionResults previousResults) {
        // Set first, so finished() reports true after this single pass even if a later step
        // throws.
        done = true;
        List<String> selectedModelList = new ArrayList<String>();
        List<Double> modelStatsList = new ArrayList<Double>();
        if (bStartMR) {
            // Only DATA results on the channel named "mapResultsChannel" are read. Any other
            // results are ignored.
            for (DirectorExecutionResults.Result result : previousResults) {
                if (result.getType() == DirectorExecutionResults.Result.ResultType.DATA) {
                    RecordChannel rc = result.asRecordChannel();
                    if (rc.getName().equals("mapResultsChannel")) {
                        RecordIterator seletedIter = rc.getRecordIterator();
                        if (seletedIter == null) {
                            throw new ACException("no map result from AS", ACMessages.RECORD_CHANNEL_ERROR);
                        }
                        SummaryUtils.getTopNModelsInfo(setting, seletedIter, targetPredictGraph.getAllTargetSeries().size(),
                                selectedModelList, modelStatsList);
                    }
                }
            }
        } else {
            // Local path: selection runs directly over the PMML container and graph captured in
            // setContainers.
            ModelSelectorMapper mapper = new ModelSelectorMapper(
                    setting, tcmXMLContainer, targetPredictGraph, targetEntryList);
            mapper.selectModels();
            mapper.getSelectModel(selectedModelList, modelStatsList);
        }
        // Either path must yield at least one model. An empty selection is treated as an error.
        if (selectedModelList.size() == 0) {
            throw new ACException("bad result in mapper", ACMessages.RECORD_CHANNEL_ERROR);
        }
        //output container channel
        MetaData metaData = Utility.createMetaData(MimeType.APPLICATION_VND_SPSS_DATA_BIN);
        WritableContainer writableContainer = context.getContainerService()
                .buildContainer("ModelsSummay", metaData);
        writableContainer.open();
        SelectedModelExporter exporter = new SelectedModelExporter(selectedModelList);
        exporter.exportJson(writableContainer);
        // The container is closed after writing and before it is exposed as a readable container.
        IOUtils.close(writableContainer);
        outputContainer.add(writableContainer.asReadableContainer());
        // The previous results are passed through unchanged. The output goes through
        // getContainerChannel instead.
        return previousResults;
    }

    @Override
    public void setContainers(ContainerChannel containerChannel) {
        // The whole channel is kept for ModelSelectorPlan, apart from the PMML container picked
        // out below.
        this.inputContainer = containerChannel;
        // get TCM XML target and Predictor container
        ReadableContainer tcmXMLCon = null;
        ContainerIterator it = containerChannel.getContainerIterator();
        while (it.hasNext()) { //check it is TCM xml container
            ReadableContainer readCont = it.next();
            // Every container is opened, and the finally block below closes it, including the one
            // kept as tcmXMLContainer.
            readCont.open();
            try {
            MetaData metaData = readCont.getMetaData();
            String mimeType = metaData.getAttribute("mime-type");
            if (mimeType.equals(MimeType.APPLICATION_VND_SPSS_PMML_XML.getMimeType())) {
                Set<String> entryList = readCont.getEntriesSet();
                int entrySize = entryList.size();
                // A valid TCM container must hold more than three entries, otherwise it is
                // rejected.
                if (entrySize <= 3) {
                    throw new ACException(Messages.INVALID_TCM_XML);
                }
                InputStream tcmGraph = readCont.getEntry("TCMGraph.json").getData();
                if (tcmGraph == null) {
                    throw new ACException(Messages.INVALID_INPUT_CONTAINER);
                }
                try {
                    targetPredictGraph.fromJSON(tcmGraph);
                } finally {
                    IOUtils.close(tcmGraph);
                }
                List<String> targetList = targetPredictGraph.getAllTargetSeries();
                for (String target : targetList ) {
                    // Normalises entry names. Example: target "sales" becomes "sales.xml", while
                    // "sales.xml" is kept as it is.
                    if (!target.endsWith(".xml")) {
                        targetEntryList.add(target + ".xml");
                    } else {
                        targetEntryList.add(target);
                    }

                }
                tcmXMLCon = readCont;
                this.tcmXMLContainer = readCont;
                // check all models included in TCMContainer
                List<String> allSeries = targetPredictGraph.getAllSeries();
                for (String series : allSeries) {
                    if (!entryList.contains(series + ".xml")) {
                        throw new ACException(Messages.INVALID_TCM_XML);
                    }
                }
            }
            } finally {
            IOUtils.close(readCont);
            }
        }
        // Throws if the channel held no container with the PMML mime type.
        if (tcmXMLCon == null) {
            throw new ACException(Messages.INVALID_INPUT_CONTAINER);
        }
    }

    @Override
    public boolean finished() {
        return done;
    }

    @Override
    public int getNumIterationsHint() {
        // Summary selection completes in one iteration.
        return 1;
    }

    @Override
    public ContainerChannel getContainerChannel() {
        // Wraps the containers built in postAnalyze. The list is empty until that has run.
        return SummaryUtils.createContainerChanngel("TCM_summary_OutputContainerChannel", outputContainer);
    }
}
