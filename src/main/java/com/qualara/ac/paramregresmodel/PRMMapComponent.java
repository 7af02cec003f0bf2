/*
 * Runs the mapper side of a parametric regression model map/reduce job. The calls must come in
 * order: init reads the job name and may rewrite the field parameters, then setInputData reads the
 * named input channels into the shared fields. After that, getRecordChannels builds the output
 * channels from those fields. The job type decides which factory builds the output: data-prep jobs
 * get a time-point collector, report-log-likelihood jobs get the whole data channel with
 * distribution combinations, and every other job gets the data iterator with ADMM results and
 * cached records.
 */
package com.qualara.ac.paramregresmodel;

import com.qualara.ac.acbase.ACComponentDescriptor;
import com.qualara.ac.acbase.ACConstants;
import com.qualara.ac.acbase.ComponentUtils;
import com.qualara.ac.acbase.channels.CachedRecords;
import com.qualara.ac.acbase.parameter.MutableParameters;
import com.qualara.ac.acbase.parameter.ParamParser;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.aclifetime.dp.DPSharedData;
import com.qualara.ac.aclifetime.dp.base.DPUtils;
import com.qualara.ac.aclifetime.dp.mr.DPMapReduceFactory;
import com.qualara.ac.aclifetime.dp.mr.TimePointsCollector;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.VarListHelper;
import com.qualara.ac.paramregresmodel.base.PRMUtility;
import com.qualara.ac.paramregresmodel.base.enums.MapReduceJob;
import com.qualara.ac.paramregresmodel.estimation.ADMMMapperHelper;
import com.qualara.ac.paramregresmodel.estimation.ADMMResult;
import com.qualara.ac.paramregresmodel.mr.PRMMapReduceFactory;
import com.qualara.ac.paramregresmodel.repLL.DistParamCombList;
import com.qualara.ac.paramregresmodel.settings.PRMSettings;
import com.qualara.ac.paramregresmodel.settings.SettingParser;
import com.qualara.ac.paramregresmodel.settings.SupportedParameters;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.TraversableBuilder;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.parameters.values.BoolParamValue;
import com.qualara.analyticframework.api.parameters.values.StringParamValue;
import com.qualara.analyticframework.api.pull.ContainerChannel;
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

import java.io.DataInput;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PRMMapComponent implements AnalyticComponent, Progressable, RecordProducer, MultiDataPass {
    private static final Logger log = LogManager.getLogger(PRMMapComponent.class);
    /**
     * Moves from Loaded to Initialized in init, then to Running or Failed in setInputData; cancel
     * sets Canceled. Because setInputData acts only when the state is Initialized, a second call
     * does nothing.
     */
    private ACConstants.State state = ACConstants.State.Loaded;
    private float progress = 0.0f;
    private Parameters parameters;
    private VarList varList;
    private PRMSettings settings = null;
    private MapReduceJob jobType = MapReduceJob.UNKNOWN;

    /**
     * Filled by setInputData from the data channel, the shared-data channel and the ADMM result
     * channel, then passed to the factories in getRecordChannels.
     */
    RecordIterator dataIter = null;
    DataInput sharedData = null;
    ADMMResult admmResult = new ADMMResult();
    
    /**
     * Set from the context in init. Only the non-data-prep jobs check it, returning an empty
     * channel iterator instead of output.
     */
    private boolean isNoDataMode = false;
    private DistParamCombList distParamCombList = null;
    private RecordChannel dataRecordChannel = null;
    
    /**
     * Taken from the cache channel for estimation jobs; otherwise setInputData creates an empty
     * one, so it is non-null once input has been read.
     */
    private CachedRecords cachedRecords;

    @Override
    public void cancel() {
        log.info("cancel");
        state = ACConstants.State.Canceled;
    }

    @Override
    public Traversable<? extends RecordChannel> getRecordChannels() {
        log.info("PRMMapComponent: getRecordChannels: " + jobType);
        // Data-prep jobs ignore no-data mode and always build their output.
        if (jobType == MapReduceJob.DATA_PREP || jobType == MapReduceJob.DATA_PREP_SUMMARY) {
            DPSharedData dpSharedData = null;
            if (sharedData != null) {
                try {
                    // If the shared data can't be read as DPSharedData, the error is swallowed and
                    // the collector and output are built with null DP shared data.
                    dpSharedData = ACSerializationUtils.readObjectDirect(DPSharedData.class, sharedData);
                } catch (ACException e) {
                    // proceed without DP shared data
                }
            }

            TimePointsCollector collector = PRMMapReduceFactory.createCollector(parameters, settings, dpSharedData);

            return DPMapReduceFactory.createMapOutput(parameters, settings, varList, sharedData, dpSharedData,
                    dataIter, collector);

        } else if (jobType == MapReduceJob.COMP_REPORTLL) {
            if (isNoDataMode) {
                return ComponentUtils.getEmptyChannelIter();
            }

            // This job gets the whole record channel rather than just its iterator, together with
            // the distribution combinations read from the instructions channel.
            return PRMMapReduceFactory.createRepLLMapOutput(dataRecordChannel, parameters, varList, sharedData,
                    distParamCombList);

        } else {
            if (isNoDataMode) {
                return ComponentUtils.getEmptyChannelIter();
            }

            // Every other job, estimation included, lands here with the ADMM result and the cached
            // records.
            return PRMMapReduceFactory.createMapOutput(dataIter, parameters, varList, sharedData, jobType, admmResult,
                    distParamCombList, cachedRecords);
        }
    }

    @Override
    public float getProgress() {
        return progress;
    }

    @Override
    public ComponentDescriptor getDescriptor() {
        return new ACComponentDescriptor("lta", "prm_map",
                "PRM mapper", SupportedParameters.getSupportedParameters());
    }

    @Override
    public void init(ComponentContext context, Parameters paras) {
        log.info("init");
        isNoDataMode = context.isNoDataMode();
        // Wrapped in MutableParameters so that the field parameters can be rewritten below; the
        // cast there depends on this.
        parameters = new MutableParameters(paras);
        jobType = MapReduceJob.fromString(ParamParser.getParser(parameters).getString("jobName"));
        String subjectIDField = ParamParser.getParser(parameters).getString("subjectField");
        boolean isApplyRLTAFTModel = ParamParser.getParser(parameters).getBool("isAftWithSubject");
        // The rewrite happens only for non-data-prep jobs that have a non-empty subject field and
        // isAftWithSubject false; the begin, end and status fields are then fixed to the names set
        // here, and the interval, frequency, truncation, strata and group fields are dropped.
        if (jobType != MapReduceJob.DATA_PREP_SUMMARY && jobType!=MapReduceJob.DATA_PREP && subjectIDField!=null && !subjectIDField.isEmpty() && !isApplyRLTAFTModel) {
            // With a subject field, switch the field parameters to the prepared subject layout
            MutableParameters mParas = (MutableParameters)parameters;
            mParas.setParameter(Parameter.makeStringParam("beginField", "time"));
            mParas.setParameter(Parameter.makeStringParam("endField", "fake_endTime"));
            mParas.setParameter(Parameter.makeStringParam("statusField", "status"));
            mParas.removeParameter("intervalField");
            mParas.removeParameter("freqField");
            mParas.removeParameter("truncationField");
            mParas.removeParameter("strataFields");
            mParas.removeParameter("groupFields");
            mParas.removeParameter("definedStatus");
            mParas.setParameter(PRMUtility.makeDefinedStatusParameter());
        }
        // Settings start empty and are filled only by SettingParser in setInputData, and only
        // under its conditions.
        settings = new PRMSettings();
        state = ACConstants.State.Initialized;
    }

    @Override
    public void setInputContainers(TraversableBuilder<ContainerChannel> inputContainers) {
        // not used
    }

    @Override
    public void setInputData(TraversableBuilder<RecordChannel> inputData) {
        log.info("PRMMapComponent: setInputData");
        if (state == ACConstants.State.Initialized) {
            state = ACConstants.State.Running;
            try {
                // Channels are told apart by name; any name not listed below is taken as the data
                // channel, so if several such channels arrive, the last one read wins.
                Traversable<RecordChannel> iter = AFUtils.filterOutCustomRecordChannels(inputData);
                boolean isCached = false;
                while (iter.hasNext()) {
                    RecordChannel recordChannel = iter.next();
                    String name = recordChannel.getName();
                    RecordIterator recordIter = recordChannel.getRecordIterator();
                    if ("mapSharedDataChannel".equals(name)) {
                        // Only the first record of the shared-data channel is used.
                        sharedData = ACSerializationUtils.createDataInput(recordIter.next());
                    } else if(name.equals("ToClientRecordChannel")) {
                        ADMMMapperHelper.extractResultFromADMMMapper(recordIter, admmResult);
                    } else if (name.equals("mapInstructions")) {
                        // The job name is read again as a raw string from the parameters; the
                        // distribution combinations are read only for the report-log-likelihood
                        // job.
                        Parameter param = parameters.getParameter("jobName");
                        String jobName = "";
                        if (param!=null && param.getValue() != null) {
                            jobName = ((StringParamValue)param.getValue()).getValue();
                        }
                        if(jobName.equals(MapReduceJob.COMP_REPORTLL.toString())) {
                            distParamCombList = ComponentUtils.readObject(DistParamCombList.class, recordChannel);
                        }
                    } else if (name.equals("cacheChannel")) {
                        // The cache is accepted only for estimation jobs and only when none is
                        // held yet; its first record's first field carries the CachedRecords
                        // object.
                        if(jobType == MapReduceJob.ESTIMATION  && cachedRecords == null) {
                            Record record = null;
                            log.info("receive cached data");
                            if (recordIter.hasNext()) {
                                record = recordIter.next();
                                cachedRecords = (CachedRecords)record.getField(0).getUnderlyingValue();
                                isCached = true;
                            }
                        }
                    } else {
                        dataIter = recordIter;
                        dataRecordChannel = recordChannel;
                        DataModel dataModel = recordChannel.getDataModel();
                        varList = VarListHelper.createVarList(dataModel, parameters);
                        Parameter parameter = parameters.getParameter("isAftWithSubject");
                        boolean isRLTAFTModel = false;
                        if(parameter != null && parameter.getValue() != null) {
                            isRLTAFTModel = ((BoolParamValue)parameter.getValue()).getValue();
                        }
                        // Settings are parsed only when the data is neither recurrent nor
                        // AFT-with-subject, or when the job is a data-prep job; otherwise they
                        // stay as built in init.
                        if((!DPUtils.isRecurrent(parameters) && !isRLTAFTModel) || jobType == MapReduceJob.DATA_PREP || jobType == MapReduceJob.DATA_PREP_SUMMARY) {
                            SettingParser.parse(settings, parameters, varList);
                        }
                    }
                }
                progress = 0.1f;
                // When no cache arrived, an empty CachedRecords is created so the estimation
                // output always receives a non-null cache.
                if (!isCached) {
                    cachedRecords = new CachedRecords();
                }
                log.info("PRMMapComponent: setInputData end");
            } catch (ACException e) {
                state = ACConstants.State.Failed;
                log.error("Error occurred:" + e + "Error message:" + e.getMessage(), e);
                throw e;
            } catch (Exception e) {
                state = ACConstants.State.Failed;
                log.error("Set input data error: " + e);
                throw new ACException(e, ACMessages.UNKNOWN_ERROR);
            }
        }
    }

    @Override
    public void release() {

    }

}
