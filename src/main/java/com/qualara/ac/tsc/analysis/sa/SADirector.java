/*
 * Directs an SA run as a single-iteration analysis. setContainers reads the standalone TSDP output
 * and the model container, and setDataModel stores the input data model. init then builds
 * SASettings from these and checks the target time index, so both must be called before it.
 * getExecutionPlan picks a data-parallel or task plan from the settings. postAnalyze reduces the
 * results to the analysis data channel and marks the run finished. getDataModel derives the output
 * data model from the settings and both variable lists.
 */
package com.qualara.ac.tsc.analysis.sa;

import com.qualara.ac.acbase.ACDirectorDescriptor;
import com.qualara.ac.acbase.parameter.MutableParameters;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.ACMessageService;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.VarListHelper;
import com.qualara.ac.acmetadata.encoder.ListEncoder;
import com.qualara.ac.actimeseries.meta.TSDPOutput;
import com.qualara.ac.tsc.analysis.mapreduce.SADataPlan;
import com.qualara.ac.tsc.analysis.mapreduce.SATaskPlan;
import com.qualara.ac.tsc.analysis.output.OutRecordChannelFactory;
import com.qualara.ac.tsc.analysis.parameter.ParameterParser;
import com.qualara.ac.tsc.analysis.parameter.SASettings;
import com.qualara.ac.tsc.analysis.parameter.SASupportedParameters;
import com.qualara.ac.tsc.i18n.Messages;
import com.qualara.ac.tsc.score.base.ContainerParser;
import com.qualara.ac.tsc.score.base.ScoreUtils;
import com.qualara.ac.tsc.score.output.OutDataModelHelper;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.ContainerIterator;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.directorapi.ContainerConsumerDirector;
import com.qualara.analyticframework.directorapi.DataModelConsumer;
import com.qualara.analyticframework.directorapi.DataModelProducer;
import com.qualara.analyticframework.directorapi.DirectorContext;
import com.qualara.analyticframework.directorapi.DirectorDescriptor;
import com.qualara.analyticframework.directorapi.DirectorExecutionResults;
import com.qualara.analyticframework.directorapi.IterativeExecutionDirector;
import com.qualara.analyticframework.directorapi.plans.ExecutionPlan;
import com.qualara.datamodel.DataModel;
import com.qualara.utilities.io.IOUtils;

import java.io.InputStream;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class SADirector implements IterativeExecutionDirector,
        DataModelConsumer, ContainerConsumerDirector,
        DataModelProducer {
    private static Logger log = Logger.getLogger(SADirector.class.getName());
    private MutableParameters parameters = null;
    private DirectorContext context = null;
    private DataModel dataModel = null;
    private boolean done = false;
    private VarList inputDataVarList;
    private VarList builtModelVarList = null;
    private ContainerChannel inputContainer;
    private ContainerParser conParser = null;
    private TSDPOutput inputTsdpOutput = null;
    private SASettings settings = null;
    private DataModel outputDM = null;

    @Override
    public DirectorDescriptor getDescriptor() {
        if (log.isEnabledFor(Level.DEBUG)) {
            log.debug("getDescriptor()");
        }
        return new ACDirectorDescriptor("tsc", "sa",
                "SA director component of time series engine",
                SASupportedParameters.getSupportedParameters());
    }

    @Override
    public void init(Parameters parameters, DirectorContext context) {
        if (log.isEnabledFor(Level.DEBUG)) {
            log.debug("init()");
        }
        // The mutable copy is what the parser and both execution plans receive.
        this.parameters = new MutableParameters(parameters);
        this.context = context;
        // dataModel is whatever setDataModel stored; the resulting list describes the input record
        // fields.
        inputDataVarList =
                VarListHelper.createVarList(dataModel, parameters);
        settings = new SASettings();
        ACMessageService acMsgSrv = new ACMessageService(this.context
                .getMessageService());
        // Reads conParser, inputTsdpOutput and builtModelVarList, which setContainers must already
        // have filled.
        ParameterParser.parseSASettings(settings, this.parameters,
                inputTsdpOutput, builtModelVarList,
                inputDataVarList, conParser, acMsgSrv);
        // The time point count is the element count of the list-encoded values field chosen by the
        // parser.
        ListEncoder encoder = (ListEncoder) inputDataVarList.getVar(
                settings.getValuesFieldIndex()).getEncoder();
        settings.setNumOfTimePoints(encoder.getElementCount());
        int index = ScoreUtils.getRelativeIndex(conParser.getTsdpOutput(),
                inputTsdpOutput);
        // The relative index must lie in 1 to elementCount. With 12 time points, an index of 0 or
        // 13 rejects the data, while 1 and 12 are accepted.
        if (index <= 0 || index > encoder.getElementCount()) {
            throw new ACException(Messages.INVALID_DATA);
        }

        // With 12 points the last index is 11, so an index up to 10 marks future values, while 11
        // or 12 does not.
        if (index < settings.getNumOfTimePoints() - 1) {
            settings.setHasFutureValues(true);
        }
    }

    @Override
    public ExecutionPlan getExecutionPlan() {
        ExecutionPlan plan = null;
        // Only the exact string DATA_PARALLEL selects the data plan, which also receives the input
        // variable list and the container parser. Every other mode gets the task plan.
        if (settings.getParallelMode().equals("DATA_PARALLEL")) {
            plan =
                    new SADataPlan(parameters, settings, inputContainer,
                            settings.getTargetSeries(), inputDataVarList,
                            conParser);
        } else {
            plan = new SATaskPlan(parameters, settings,
                    settings.getTargetSeries(), inputContainer);
        }
        return plan;
    }

    @Override
    public DirectorExecutionResults postAnalyze(
            DirectorExecutionResults previousResults) {
        if (log.isEnabledFor(Level.DEBUG)) {
            log.debug("postAnalyze() start");
        }
        DirectorExecutionResults.Result outputRecords = null;
        // Keeps the last DATA result whose channel is neither the status nor the messages channel.
        // Those two channels and all non-data results are dropped.
        for (DirectorExecutionResults.Result result : previousResults) {
            if (result.getType() == DirectorExecutionResults.Result.ResultType.DATA) {
                RecordChannel channel = result.asRecordChannel();
                String name = channel.getName();
                if (!(name.equals("statusRecordChannel")
                        || name
                                .equals("messagesRecordChannel"))) {
                    outputRecords = result;
                }
            }
        }
        if (outputRecords != null) {
            // The returned results hold that single channel only. If no such channel was found,
            // the run fails.
            previousResults = new DirectorExecutionResults(outputRecords);
        } else {
            throw new ACException("no map/reduce result",
                    ACMessages.RECORD_CHANNEL_ERROR);
        }
        if (log.isEnabledFor(Level.DEBUG)) {
            log.debug("postAnalyze() end");
        }
        // Setting done lets finished report completion after this one pass, matching the iteration
        // hint of one.
        done = true;
        return previousResults;
    }

    @Override
    public void setContainers(ContainerChannel containerChannel) {
        // The whole channel is kept for the execution plans; the loop below only extracts metadata
        // from it.
        inputContainer = containerChannel;

        ContainerIterator it = containerChannel.getContainerIterator();
        while (it.hasNext()) {
            ReadableContainer readCont = it.next();
            readCont.open();
            if (log.isEnabledFor(Level.DEBUG)) {
                log.debug("Readable container name: "
                        + readCont.getName());
            }
            // a container with at most one entry holds the TSDP output
            if (readCont.getEntriesSet().size() <= 1) {
                InputStream is =
                        readCont.getEntry("TSDPOutput.json")
                                .getData();
                if (is != null) {
                    inputTsdpOutput = new TSDPOutput(is, true, true);
                    IOUtils.close(readCont);
                } else {
                    IOUtils.close(readCont);
                    throw new ACException(Messages.INVALID_INPUT_CONTAINER);
                }
            } else {
                // Closed before parsing. A later multi-entry container replaces both the parser
                // and the model variable list built here.
                IOUtils.close(readCont);
                conParser = new ContainerParser(readCont);
                builtModelVarList =
                        VarListHelper.createVarList(conParser.getDataModel(),
                                parameters);
            }
        }

        // After the loop, this checks that both kinds of container were seen and that the model
        // container carried its own TSDP output, since init reads all of these.
        if (conParser == null || conParser.getTsdpOutput() == null
                || inputTsdpOutput == null) {
            throw new ACException(Messages.INVALID_INPUT_CONTAINER);
        }
    }

    @Override
    public void setDataModel(DataModel dataModel) {
        this.dataModel = dataModel;
    }

    @Override
    public boolean finished() {
        return done;
    }

    @Override
    public int getNumIterationsHint() {
        return 1;
    }

    @Override
    public DataModel getDataModel() {
        // Built on first call and cached. settings and both variable lists must already be filled
        // by setContainers and init.
        if (outputDM == null) {
            VarList outputVarList = OutRecordChannelFactory.createSAOutputVarList(
                    settings, builtModelVarList, inputDataVarList);
            OutDataModelHelper outDMHelper = new OutDataModelHelper();
            outDMHelper.buildOutputDataModel(
                settings.getValueField(), settings.isDataEncoded(), outputVarList);
            outputDM = outDMHelper.getOutputDataModel();
        }
        return outputDM;
    }
}
