/*
 * Drives a forecast run of the TCM AR calculator over a saved model container and input data. The
 * framework first hands it the containers and the data model, and from them it parses the StatXML,
 * the target-predictor graph and the TSDP output. init then checks the input against the saved
 * model and builds the ARSetting. getExecutionPlan turns the target list into per-series XML entry
 * names for a ForecastMRPlan, and postAnalyze sorts the plan's result channels into forecast
 * status records and output records. The state field links these steps: only Initialized lets
 * iteration and postAnalyze proceed, and postAnalyze moves it to Finished or Failed.
 */
package com.qualara.ac.tcm.ar;

import com.qualara.ac.acbase.ACConstants;
import com.qualara.ac.acbase.ACDirectorDescriptor;
import com.qualara.ac.acbase.ACSerializationUtils;
import com.qualara.ac.acbase.CancelInfo;
import com.qualara.ac.acbase.MutableParameters;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.VarListHelper;
import com.qualara.ac.actimeseries.meta.FieldID;
import com.qualara.ac.actimeseries.meta.TSDPOutput;
import com.qualara.ac.tcm.StatXMLParser;
import com.qualara.ac.tcm.TargetPredictorGraph;
import com.qualara.ac.tcm.Utility;
import com.qualara.ac.tcm.ar.mr.ForecastMRPlan;
import com.qualara.ac.tcm.ar.parameter.ARSetting;
import com.qualara.ac.tcm.ar.parameter.ParametersParser;
import com.qualara.ac.tcm.ar.parameter.SupportedParameters;
import com.qualara.ac.tcm.i18n.Messages;
import com.qualara.ac.tcm.score.base.TCMScoreUtils;
import com.qualara.ac.tcm.score.mapper.StatusResult;
import com.qualara.analyticframework.api.container.MetaData;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.ContainerIterator;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.analyticframework.directorapi.ContainerConsumerDirector;
import com.qualara.analyticframework.directorapi.DataModelConsumer;
import com.qualara.analyticframework.directorapi.DirectorContext;
import com.qualara.analyticframework.directorapi.DirectorDescriptor;
import com.qualara.analyticframework.directorapi.DirectorExecutionResults;
import com.qualara.analyticframework.directorapi.IterativeExecutionDirector;
import com.qualara.analyticframework.directorapi.plans.ExecutionPlan;
import com.qualara.datamodel.DataModel;
import com.qualara.datarecord.Record;
import com.qualara.utilities.io.IOUtils;
import com.qualara.utilities.mimetype.MimeType;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class ARDirector implements IterativeExecutionDirector, ContainerConsumerDirector, DataModelConsumer {
    private static final Logger log = Logger.getLogger(ARDirector.class);

    MutableParameters parameters = null;
    DirectorContext context = null;
    private DataModel dataModel = null;
    private VarList inputDataVarList = null;
    private VarList builtModelVarList = null;
    private StatXMLParser statXMLParser = null;
    private TSDPOutput tsdpOutput = null;
    /**
     * Shared with ARComponent, which sets this from cancel(); init polls it just before marking
     * the director Initialized.
     */
    CancelInfo cancelInfo = new CancelInfo();
    /**
     * Holds the name of every container seen in setContainers, whatever its mime type.
     */
    private List<String> containerNameList = new ArrayList<String>();
    /**
     * Kept so that getExecutionPlan can pass the same container channel on to the ForecastMRPlan.
     */
    private ContainerChannel inputContainer = null;
    private TargetPredictorGraph targetPredictGraph = new TargetPredictorGraph();
    private ARSetting settings = null;
    /**
     * The internal state of the AC.
     */
    private ACConstants.State state = ACConstants.State.Loaded;

    @Override
    public void setContainers(ContainerChannel containerChannel) {
        // Must run before init, which reads the statXMLParser, targetPredictGraph and tsdpOutput
        // set here. Each container is opened and closed in turn, and only PMML-typed containers
        // are parsed. If several containers match, the last one's parsed state replaces the
        // earlier ones. At least one PMML container is required, otherwise the check after the
        // loop throws.
        inputContainer = containerChannel;
        ContainerIterator it = containerChannel.getContainerIterator();
        ReadableContainer readCont;
        ReadableContainer tcmXMLCon = null;
        MetaData metaData;
        String mimeType;

        while (it.hasNext()) {
            InputStream statXMLStream = null;
            InputStream tcmGraph = null;
            readCont = it.next();
            readCont.open();
            try {
            if (log.isEnabledFor(Level.DEBUG)) {
                log.debug("Readable container name: " + readCont.getName());
            }
            metaData = readCont.getMetaData();
            if (log.isEnabledFor(Level.DEBUG)) {
                log.debug("Readable container metadata: " + metaData);
            }
            mimeType = metaData.getAttribute("mime-type");
            // The name is recorded before the mime-type check, so non-PMML containers are listed
            // too.
            containerNameList.add(readCont.getName());

            if (mimeType.equals(MimeType.APPLICATION_VND_SPSS_PMML_XML.getMimeType())) {
                Set<String> entryList = readCont.getEntriesSet();
                int entrySize = entryList.size();
                // Three or fewer entries are rejected. A container holding only the three fixed
                // entries read below, with no series file, fails this check.
                if (entrySize <= 3) {
                    throw new ACException(Messages.INVALID_TCM_XML);
                }
                statXMLStream = readCont.getEntry("StatXML.xml").getData();
                if (statXMLStream == null) {
                    throw new ACException(ACMessages.XML_PARSE_ERROR);
                }
                statXMLParser = new StatXMLParser(statXMLStream);
                IOUtils.close(statXMLStream);
                tcmGraph = readCont.getEntry("TCMGraph.json").getData();
                if (tcmGraph == null) {
                    throw new ACException(Messages.INVALID_INPUT_CONTAINER);
                }
                this.targetPredictGraph.fromJSON(tcmGraph);
                IOUtils.close(tcmGraph);
                InputStream tsdpOutputInStream = readCont.getEntry("TSDPOutput.json").getData();
                if (tsdpOutputInStream == null) {
                    throw new ACException(Messages.INVALID_INPUT_CONTAINER);
                }
                this.tsdpOutput = new TSDPOutput(tsdpOutputInStream, false);
                IOUtils.close(tsdpOutputInStream);
                // Marks that a PMML container was found, for the check after the loop.
                tcmXMLCon = readCont;
                List<String> allSeries = this.targetPredictGraph.getAllSeries();

                // Every series named in the graph needs its own "<series>.xml" entry; for series A
                // and B, the container must hold A.xml and B.xml.
                for (String series : allSeries) {
                    if (!entryList.contains(series + ".xml")) {
                        throw new ACException(Messages.INVALID_TCM_XML);
                    }
                }
            }
            } finally {
                // Closes any stream still open when a step above threw; the container itself is
                // closed in every case.
                IOUtils.close(statXMLStream);
                IOUtils.close(tcmGraph);
                IOUtils.close(readCont);
            }

        }
        if (tcmXMLCon == null) {
            throw new ACException(Messages.INVALID_INPUT_CONTAINER);
        }
    }

    @Override
    public void setDataModel(DataModel dataModel) {
        // The model is stored as given, and a null model is only logged here; init later passes it
        // to VarListHelper.createVarList.
        this.dataModel = dataModel;
        if (dataModel == null && log.isEnabledFor(Level.DEBUG)) {
            log.debug("Input datamodel object is null");
        }
    }

    @Override
    public DirectorDescriptor getDescriptor() {
        return new ACDirectorDescriptor("tcm", "ar", "director component of TCM AR calculator",
                                        SupportedParameters.getSupportedParameters());
    }

    @Override
    public void init(Parameters parameters, DirectorContext context) {
        // Needs setContainers and setDataModel to have run first. If no StatXML was parsed, the
        // null parser raises an exception, and the generic catch turns it into UNKNOWN_ERROR with
        // state Failed. Errors go to reportErrorToAF instead of being thrown from the catch
        // blocks, and the Failed state makes finished() return true.
        this.parameters = new MutableParameters(parameters);
        this.context = context;
        this.parameters = new MutableParameters(parameters);
        this.context = context;

        try {
            this.inputDataVarList = VarListHelper.createVarList(dataModel, parameters);
            this.builtModelVarList = VarListHelper.createVarList(statXMLParser.getDataModel(),
                                                                 statXMLParser.getParameters());
            // Check if the whole input varlist meets PML's input requirement
            if (!TCMScoreUtils.isSameVarList(this.inputDataVarList, this.builtModelVarList)) {
                throw new ACException(Messages.INVALID_INPUT_DATA_FOR_SCORE);
            }

            // needs to read the settings
            this.settings = ParametersParser.createSetting(parameters, context.getMessageService(),
                                                           this.tsdpOutput, this.inputDataVarList, this.targetPredictGraph);
            // The max lag is taken from the saved model's StatXML, replacing whatever the run
            // parameters put into the settings.
            this.settings.setMaxLag(this.statXMLParser.getLag());

            // Counts the time points in the list variable at the value field. With a model lag of
            // 5, an input holding only 4 points is rejected.
            int tsPointsNO = Utility.getListVariableElementCount(this.inputDataVarList, this.settings.getValueFieldIndex());
            if (tsPointsNO < this.statXMLParser.getLag()) {
                    throw new ACException(Messages.NO_ENOUGH_TIME_POINTS);
            }

            // This is the last point where a cancel from ARComponent is honored before the state
            // becomes Initialized.
            TCMScoreUtils.checkCancel(cancelInfo);
            state = ACConstants.State.Initialized;
            if (log.isEnabledFor(Level.DEBUG)) {log.debug("AR caculator is initialized");}

        }
        catch (ACException e) {
            state = ACConstants.State.Failed;
            TCMScoreUtils.reportErrorToAF(e, "init", log);
        }
        catch (Exception e) {
            state = ACConstants.State.Failed;
            TCMScoreUtils.reportErrorToAF(new ACException(e, ACMessages.UNKNOWN_ERROR), "init", log);
        }

        if (log.isEnabledFor(Level.DEBUG)) {log.debug("init() end");}
    }

    @Override
    public boolean finished() {
        // True for every state except Initialized: Loaded, Failed and Finished all end iteration.
        return (state != ACConstants.State.Initialized || state == ACConstants.State.Failed);
    }

    @Override
    public ExecutionPlan getExecutionPlan() {
        // Relies on the settings built in init; before init runs, settings is still null.
        List<FieldID> targetList = this.settings.getTargetList();
        List<String>  entryList  = new ArrayList<String>();
        String entry;
        // Each target name becomes a container entry name with the .xml suffix added once. The
        // target Sales gives Sales.xml, and Sales.xml stays as it is.
        for (FieldID fieldID : targetList){
            entry = fieldID.toString();
            if (!entry.endsWith(".xml")) {
                entryList.add(entry + ".xml");
            }else
            {
                entryList.add(entry);
            }
        }

        // The input container channel goes with the plan, so the work it runs can read the
        // per-series entries listed here.
        ExecutionPlan plan = new ForecastMRPlan(this.parameters,
                                                this.settings,
                                                entryList,
                                                this.inputContainer,
                                                null);
        return plan;
    }

    @Override
    public DirectorExecutionResults postAnalyze(DirectorExecutionResults previousResults) {
        // Acts only in state Initialized and otherwise returns null. Among DATA results, the
        // channel named AR_Forecast_Status carries one serialized StatusResult per target. Every
        // other DATA channel is taken as the output, and the last one wins if there are several.
        if (state == ACConstants.State.Initialized) {
            DirectorExecutionResults.Result outputRecords = null;
            for (DirectorExecutionResults.Result result : previousResults) {
                if (result.getType() == DirectorExecutionResults.Result.ResultType.DATA) {
                    RecordChannel rc = result.asRecordChannel();
                    if (rc.getName().equals("AR_Forecast_Status")) {
                        RecordIterator statusIter = rc.getRecordIterator();
                        StatusResult forecastStatus;
                        int errCode;
                        List<FieldID> forecastFailedTargetList = new ArrayList<FieldID>();
                        while (statusIter.hasNext()) {
                            forecastStatus = ACSerializationUtils.readObject(
                                    StatusResult.class, statusIter.next());
                            errCode = forecastStatus.getStatus();
                            // status 4: forecasting failed for this target
                            if (errCode == 4) {
                                forecastFailedTargetList.add(forecastStatus.getName());
                            }
                            else {
                                // Codes other than 4 are judged by checkStatus one record at a
                                // time, before any summary of failed targets is made.
                                TCMScoreUtils.checkStatus(errCode);
                            }
                        }

                        if (forecastFailedTargetList.size() > 0) {
                            // If the failures cover the whole target list, for example 3 failed of
                            // 3 targets, the run is handled as status 1. With 1 of 3 failed, the
                            // failed series are decoded using the dimension fields, the metric
                            // field and the built model's VarList, and they are sent as a warning
                            // instead.
                            if (this.settings.getTargetList() != null &&
                                this.settings.getTargetList().size() > 0 &&
                                forecastFailedTargetList.size() >=
                                this.settings.getTargetList().size()) {
                                //all forecasting fails
                                TCMScoreUtils.checkStatus(1);
                            }else {
                                List<List<String> > decodedFailedTargetList =
                                        TCMScoreUtils.getDecodedTimeSeriesList(
                                                forecastFailedTargetList,
                                                this.settings.getDimFieldList(),
                                                this.settings.getMetricField(),
                                                this.builtModelVarList);
                                StringBuilder warnMsg = TCMScoreUtils.changeSeriesListToString(
                                        decodedFailedTargetList);
                                TCMScoreUtils.sendWarningMessage(this.settings.getMessageService(),
                                                                 Messages.NOT_ENGOUGH_PREDICTOR_DATA_FOR_TARGETS,
                                                                 warnMsg);
                            }
                        }
                    }
                    else
                    {
                        outputRecords = result;
                    }
                }
            }
            if (outputRecords != null) {
                this.state = ACConstants.State.Finished;
                // The returned results hold only the output channel, so the status channel is not
                // passed on; the Finished state makes finished() return true.
                previousResults = new DirectorExecutionResults(new DirectorExecutionResults.Result[]{outputRecords});
                if (log.isEnabledFor(Level.DEBUG)) { log.debug("postAnalyze() end"); }
                return previousResults;
            } else {
                // Having no output channel counts as a failure, even when every status record was
                // fine.
                this.state = ACConstants.State.Failed;
                throw new ACException("no map result in Fit", ACMessages.RECORD_CHANNEL_ERROR);
            }
        } else {
            if (log.isEnabledFor(Level.DEBUG)) { log.debug("state != Initialized"); }
            return null;
        }
    }


    @Override
    public int getNumIterationsHint() {
        // A single iteration is hinted; on its normal paths, postAnalyze then moves the state to
        // Finished or Failed.
        return 1;
    }
}
