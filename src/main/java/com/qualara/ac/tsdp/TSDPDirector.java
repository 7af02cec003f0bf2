/*
 * Drives the TSDP engine as a two-job MapReduce sequence, COMPUTING then TRANSPOSE, and builds the
 * final output containers. init parses parameters into TSDPSettings against a variable list
 * derived from the data model, so setDataModel and setContainers must run first. Each
 * getExecutionPlan call builds the plan for the current jobType with job-specific shared data.
 * postAnalyze then digests the reducer's custom results channel, collects any produced containers
 * and advances jobType. After COMPUTING, detected metadata re-encodes periods, installs
 * categorical encoders and refreshes the data model; after TRANSPOSE, series summaries are merged
 * and warnings sent, and getContainerChannel exports everything.
 */
package com.qualara.ac.tsdp;

import com.qualara.ac.acbase.ACDirectorDescriptor;
import com.qualara.ac.acbase.ACMRJobsLog;
import com.qualara.ac.acbase.ACSerializable;
import com.qualara.ac.acbase.ComponentUtils;
import com.qualara.ac.acbase.MutableParameters;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.VarListHelper;
import com.qualara.ac.acmetadata.encoder.Encoder;
import com.qualara.ac.tsdp.base.ParamsMerger;
import com.qualara.ac.tsdp.base.TSDPMessageService;
import com.qualara.ac.tsdp.base.TSDPUtils;
import com.qualara.ac.tsdp.computation.MetadataDetection;
import com.qualara.ac.tsdp.descriptives.SeriesSummaries;
import com.qualara.ac.tsdp.i18n.Messages;
import com.qualara.ac.tsdp.mr.MapReduceFactory;
import com.qualara.ac.tsdp.mr.TransposeSharedData;
import com.qualara.ac.tsdp.output.TSDPOutput;
import com.qualara.ac.tsdp.output.TSDPParamFilter;
import com.qualara.ac.tsdp.settings.MRJobType;
import com.qualara.ac.tsdp.settings.TSDPSettings;
import com.qualara.ac.tsdp.settings.TSDPSupportedParameters;
import com.qualara.analyticframework.api.container.ContainerService;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.ContainerIterator;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.analyticframework.directorapi.ContainerConsumerDirector;
import com.qualara.analyticframework.directorapi.ContainerProducerDirector;
import com.qualara.analyticframework.directorapi.DataModelConsumer;
import com.qualara.analyticframework.directorapi.DirectorContext;
import com.qualara.analyticframework.directorapi.DirectorDescriptor;
import com.qualara.analyticframework.directorapi.DirectorExecutionResults;
import com.qualara.analyticframework.directorapi.IterativeExecutionDirector;
import com.qualara.analyticframework.directorapi.PostOperationsAssist;
import com.qualara.analyticframework.directorapi.plans.ExecutionPlan;
import com.qualara.datamodel.DataModel;
import com.qualara.datamodel.Fields;
import com.qualara.datarecord.Record;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class TSDPDirector implements IterativeExecutionDirector, DataModelConsumer, PostOperationsAssist, ContainerProducerDirector, ContainerConsumerDirector {

    private static final Logger log = Logger.getLogger(TSDPDirector.class);
    /**
     * Records the start and end of each MR job; the collected log is dumped whenever finished()
     * returns true.
     */
    private ACMRJobsLog acLog = new ACMRJobsLog();

    /**
     * Length of the job sequence; init sets it to 2, and both finished() and canPiggyback compare
     * curMRJobIndex against it.
     */
    private int numOfMRJobs = 1;

    /**
     * Counts the execution plans handed out; it is incremented in getExecutionPlan before the plan
     * is built.
     */
    private int curMRJobIndex = 0;

    /**
     * Copy of the incoming parameters without innerPeriodOffset; it is passed to every execution
     * plan and to reencodePeriodTime, and merged for export.
     */
    private MutableParameters parameters;

    private TSDPSettings settings;

    /**
     * Built from dataModel in init. After COMPUTING it gains encoders for the collected
     * categorical fields, and during COMPUTING it is the reducers' shared data.
     */
    private VarList varList;

    /**
     * Current MapReduce job type;
     * Each MapReduce job is identified by a job type, e.g., COMPUTING as the first, TRANSPOSE as the second.
     */
    private MRJobType jobType;

    /**
     * Helper object for detecting various dataset metadata, such as time range, or cardinal of categorical variables.
     */
    private MetadataDetection metadata;
    /**
     * Merged from all TRANSPOSE reducer records. It stays null until that job is digested, and
     * getContainerChannel refuses to export while it is null or has zero series.
     */
    private SeriesSummaries seriesSummaries;

    /**
     * Description of input and output fields;
     * Null as no data model is emit or it is not visible to the component.
     */
    private DataModel dataModel = null;

    /**
     * Component container service
     */
    private ContainerService containerService;

    /**
     * Set through setContainers; it is read in init, passed to every plan and merged into the
     * export parameters.
     */
    private ContainerChannel inputContainer;

    /**
     * Gathers containers from the CONTAINER results of every job; it is also handed to
     * TSDPOutput.export and finally exposed as the output channel.
     */
    List<ReadableContainer> outputs = new ArrayList<ReadableContainer>(1);


    @Override
    public DirectorDescriptor getDescriptor() {
        return new ACDirectorDescriptor(
                "tsdp",
                "tsdp",
                "iterative director component of TSDP engine",
                TSDPSupportedParameters.getSupportedParameters());
    }

    @Override
    public void init(Parameters parameters, DirectorContext context) {

        // dataModel must already be set through setDataModel, because the variable list is derived
        // from it here.
        varList = VarListHelper.createVarList(dataModel, parameters);
        this.parameters = new MutableParameters(parameters);
        // innerPeriodOffset is removed only from this copy; the settings below parse the original
        // parameters passed to init.
        this.parameters.removeParameter("innerPeriodOffset");

        //Parameters are parsed and validated once into TSDPSettings; computation then works directly
        //with the settings instead of re-parsing the parameters.
        settings = new TSDPSettings();
        settings.parseAndValidateParams(parameters, varList,inputContainer);
        numOfMRJobs = 2; //init with COMPUTING and TRANSPOSE

        this.jobType = MRJobType.COMPUTING;

        //mapper & reducer components can use containerService to create containers
        containerService = context.getContainerService();

        //route engine messages through the director's message service
        TSDPMessageService.getIntance().setMessageService(context.getMessageService());


    }

    @Override
    public ExecutionPlan getExecutionPlan() {
        if (log.isEnabledFor(Level.DEBUG)) {
            log.debug("Current execution plan: " + this.jobType);
        }
        // Trace: the index starts at 0. The COMPUTING plan raises it to 1, and the TRANSPOSE plan
        // raises it to 2. After the second postAnalyze the jobType is null, so finished() is true.
        acLog.startMRJob(this.jobType.toString());
        curMRJobIndex++;
        // For TRANSPOSE, both shared-data objects need the time range found by COMPUTING, so the
        // previous job must already have been digested in postAnalyze.
        return MapReduceFactory.createExecutionPlan(jobType, this.parameters, this.settings, this.varList, inputContainer, createMapSharedData(jobType), createRedSharedData(this.jobType));
    }

    /**
     * Process intermediate results, e.g., metadata information, etc. Director just hang on
     * intermediate results, and send them to component via shared data channel.
     * For the final MR job, final output are reserved to be emit.
     */
    @Override
    public DirectorExecutionResults postAnalyze(DirectorExecutionResults previousResults) {

        acLog.endOfMRComputation();

        // Keeps the last DATA result that is not the custom channel; if several arrive, earlier
        // ones are overwritten.
        DirectorExecutionResults.Result outputRecords = null;

        //get the intermediate results from the shared data channel
        for (DirectorExecutionResults.Result result : previousResults) {

            if (result.getType() == DirectorExecutionResults.Result.ResultType.DATA) {

                RecordChannel rc = result.asRecordChannel();
                if (null != rc) {
                    // The reducer's custom channel carries intermediate metadata rather than
                    // output, so it is consumed here and never returned to the caller.
                    if (rc.getName().equals("redCustomResultsChannel")) {
                        digestMRResult(this.jobType, rc);
                    } else {
                        outputRecords = result;
                    }
                }
            } else if (result.getType() == DirectorExecutionResults.Result.ResultType.CONTAINER) {
                // Containers are appended across all jobs, so outputs accumulates everything
                // produced by the whole sequence.
                ContainerIterator containers = result.asContainerChannel().getContainerIterator();
                while (containers.hasNext()) {
                    outputs.add(containers.next());
                }
            }

        }

        // The job type is advanced only after digesting, because digestMRResult must see the type
        // of the job that just ran.
        this.jobType = nextJobType();

        acLog.endOfContoller();
        if (outputRecords != null) {
            //if there is output data to return when running postAnalyze(...), we will need to return before the final output
            //result. Otherwise we cannot output anything.
            return new DirectorExecutionResults(new DirectorExecutionResults.Result[]{outputRecords});
        } else {
            // Returns null when the job produced no record output beyond the custom channel.
            return null;
        }
    }


    @Override
    public void setDataModel(DataModel dataModel) {
        this.dataModel = dataModel;
    }

    @Override
    public void setContainers(ContainerChannel containerChannel) {
        this.inputContainer = containerChannel;
    }

    @Override
    public boolean finished() {

        // Either bound ends the sequence. The job log is dumped on every call that returns true,
        // including the call made from getContainerChannel.
        boolean isFinished = this.curMRJobIndex >= this.numOfMRJobs || this.jobType == null;
        if (isFinished) {
            acLog.dumpLogInfo();
        }
        return isFinished;
    }

    @Override
    public int getNumIterationsHint() {
        return this.numOfMRJobs;
    }

    @Override
    public boolean canPiggyback() {
        // Holds exactly when the finished() condition holds, that is, when no further job is
        // pending.
        return !(this.curMRJobIndex < this.numOfMRJobs && this.jobType != null);
    }


    /**
     * Digesting MR intermediate results, storing relevant metadata information such as time range, seasonal size etc.
     *
     * @param curJobType
     * @param outputChannel
     */
    private void digestMRResult(MRJobType curJobType, RecordChannel outputChannel) {
        // COMPUTING merges the partial metadata from each reducer into one MetadataDetection.
        // Periods, encoders and date convertors are then derived from it.
        if (curJobType == MRJobType.COMPUTING) {
            metadata = new MetadataDetection(this.settings, this.varList);
            metadata.mergeReducerResults(outputChannel.getRecordIterator());

            //auto-generate period for time variables
            TSDPUtils.reencodePeriodTime(metadata.getTimeRange(), settings, parameters);
            // Encoders must be installed here, because the TRANSPOSE plan receives the data model
            // that this refreshes.
            updateVarList(metadata);
            // Convertors span the detected minimum to maximum time and are created after
            // reencodePeriodTime has been given the same range.
            settings.createDateTimeConvertors(metadata.getTimeRange().getMin(), metadata.getTimeRange().getMax());
            if (log.isEnabledFor(Level.DEBUG)) {
                log.debug("Time range:" + metadata.getTimeRange());
            }

        } else if (curJobType == MRJobType.TRANSPOSE) {
            // Each reducer record holds one serialized SeriesSummaries partial; merging them all
            // gives totals across reducers.
            seriesSummaries = new SeriesSummaries();
            RecordIterator it = outputChannel.getRecordIterator();
            while (it.hasNext()) {
                Record r = it.next();
                SeriesSummaries other = ComponentUtils.readObject(SeriesSummaries.class, r);
                seriesSummaries.merge(other);
            }

            if (log.isEnabledFor(Level.DEBUG)) {
                log.debug("Total number of time series:" + seriesSummaries.getSeriesCount());
            }
            // The skipped-series warning carries the merged skipped count.
            if (seriesSummaries.getSkippedCount() > 0) {
                TSDPMessageService.getIntance().sendWarningMessage(Messages.SKIP_TS_INFO, seriesSummaries.getSkippedCount());
            }
            if (log.isEnabledFor(Level.DEBUG)) {
                log.debug("Number of skipped time series:" + seriesSummaries.getSkippedCount());
            }

            // Warns when the mean incompleteness is at or above the configured missing-value
            // threshold; the comparison is inclusive, so equality also warns.
            if (seriesSummaries.getMeanIncompleteness() >= settings.getMissingValueHandlingThreshold()) {
                TSDPMessageService.getIntance().sendWarningMessage(Messages.REDUNDANT_DIM_VAR);
            }

            if (!settings.isTransactional() && seriesSummaries.getNonMissMeanCount() > 1.2) {
                TSDPMessageService.getIntance().sendWarningMessage(Messages.DIM_VAR_NOT_ENOUGH);
            }

            // Warns only when a positive period was specified and it differs from the output
            // convertor's period, for example 12 specified against 4.
            if (settings.getPeriodSpecified() > 0 && settings.getPeriodSpecified() != settings.getOutputConvertor().getPeriod()) {
                TSDPMessageService.getIntance().sendWarningMessage(Messages.INCONSISTENT_PERIOD_VALUE, settings.getPeriodSpecified(), settings.getOutputConvertor().getPeriod()
                );
            }
        }


    }

    private void updateVarList(MetadataDetection metadata) {
        // Holds field indexes. Position i in this list matches position i in
        // metadata.getDimValues().
        List<Integer> dimIndexNeedToCollect = settings.getDimIndexNeedToCollect();


        for (int i = 0; i < dimIndexNeedToCollect.size(); i++) {
            Encoder encoder = metadata.getDimValues().get(i);
            int index = dimIndexNeedToCollect.get(i);
            // Maps the field index to its name through its position in the dimension index list.
            // If the index were absent, indexOf would give -1 and get would throw.
            String dimName = settings.getDimFieldNameList().get(settings.getDimFieldIndexList().indexOf(index));
            // Zero categories, or more than the configured maximum, aborts with an ACException
            // naming the field; for example, 501 categories against a limit of 500 fails.
            if (encoder.getNumOfCategories() == 0) {
                throw new ACException(Messages.EMPTY_VALUES_FOR_CATEGORICAL_FIELD, dimName);
            }
            if (encoder.getNumOfCategories() > settings.getMaxNOfDistinctValues()) {
                throw new ACException(Messages.CATEGORIES_EXCEED_LIMIT, dimName, settings.getMaxNOfDistinctValues());
            }
            varList.getVar(dimIndexNeedToCollect.get(i)).setEncoder(metadata.getDimValues().get(i));
        }

        // The data model is rebuilt only when at least one dimension field was collected.
        if (!dimIndexNeedToCollect.isEmpty()) {
            this.dataModel = refreshDataModel(dataModel);
        }
    }

    /**
     * Refresh data model in order to enrich field definition with newly detected metadata
     * information, e.g., define label mapping for categorical variables.
     * The number of output fields are identical to the input ones. In addition, information
     * such as field group, graph builder may be retained from input data model.
     *
     * @param inDataModel
     * @return
     */
    private DataModel refreshDataModel(final DataModel inDataModel) {

        // Copied into a set so each field index can be checked for membership cheaply.
        final Set<Integer> dimIndexNeedToCollect = new HashSet<Integer>(settings.getDimIndexNeedToCollect());
        // The anonymous subclass's instance initializer reuses the input model's formats, groups,
        // record counts, summaries and graph builder.
        DataModel outputDataModel = new DataModel() {
            {
                fieldFormats = inDataModel.getFieldFormats();
                fieldGroups = inDataModel.getFieldGroups();
                recordCounts = inDataModel.getRecordCounts();
                dataSummaries = inDataModel.getDataSummaries();
                graphBuilder = inDataModel.getMetaGraphBuilder();
                final Fields inFields = inDataModel.getFields();
                fields = new Fields() {
                    {
                        // Field count and order stay the same as the input. Only the collected
                        // dimension fields are regenerated from their variables, which now carry
                        // encoders.
                        for (int i = 0; i < inFields.getNumberOfFields(); i++) {
                            if (dimIndexNeedToCollect.contains(i)) {
                                addField(VarListHelper.createField(varList.getVar(i)));
                            } else {
                                addField(inFields.getField(i));
                            }
                        }
                    }
                };
            }
        };
        return outputDataModel;
    }

    /**
     * Get next MR job from sequence.
     *
     * @return MR job type
     */
    private MRJobType nextJobType() {
        MRJobType result = null;
        // COMPUTING leads to TRANSPOSE, and TRANSPOSE leads to null, which finished() and
        // canPiggyback treat as the end.
        switch (this.jobType) {
            case COMPUTING:
                result = MRJobType.TRANSPOSE;
                break;
            case TRANSPOSE:
                result = null;
        }
        return result;
    }

    private ACSerializable createMapSharedData(MRJobType jobType) {
        ACSerializable result = null;
        switch (jobType) {
            // COMPUTING mappers get no shared data. TRANSPOSE mappers get the detected time range
            // and the refreshed data model, so metadata must already be set.
            case COMPUTING:
                result = null;
                break;
            case TRANSPOSE:
                result = new TransposeSharedData(metadata.getTimeRange(), this.dataModel);
                break;
        }
        return result;
    }


    private ACSerializable createRedSharedData(MRJobType jobType) {
        ACSerializable sharedData = null;
        switch (jobType) {
            case COMPUTING:
                // COMPUTING reducers receive the variable list itself, cast to ACSerializable.
                sharedData = (ACSerializable) this.varList;
                break;
            case TRANSPOSE:
                sharedData = new TransposeSharedData(metadata.getTimeRange(), this.dataModel);
                break;
        }
        return sharedData;
    }

    /**
     * Container provider should be returned when each MR job is finished, nulls are returned for the middle MR jobs
     *
     * @return
     */
    @Override
    public ContainerChannel getContainerChannel() {

        ContainerChannel output = null;
        // Before the sequence ends this returns null, so middle jobs expose no containers.
        if (finished()) {

            // A null or empty summary means no series were produced, and that is raised as an
            // error instead of exporting.
            if (seriesSummaries == null || seriesSummaries.getSeriesCount() == 0) {
                throw new ACException(Messages.EMPTY_METRIC_VALUES);
            }

            // merge parameters
            ParamsMerger paramMerger = new ParamsMerger();
            // Export uses parameters merged with the variable list and the input container, not
            // this.parameters as is.
            paramMerger.mergeParams(parameters, varList, inputContainer);
            MutableParameters params = paramMerger.getMergedParams();

            TSDPParamFilter filter = new TSDPParamFilter();
            // export receives the outputs list collected in postAnalyze; the channel below then
            // iterates that same list.
            TSDPOutput.export(containerService, dataModel, settings, params, filter, varList,
                    metadata, seriesSummaries, outputs);

            output = asContainerChannel(outputs, "outputContainerChannel");
        }
        return output;
    }

    private ContainerChannel asContainerChannel(final List<ReadableContainer> outputs, final String name) {
        return new ContainerChannel() {
            @Override
            public ContainerIterator getContainerIterator() {
                return new ContainerIterator() {

                    // Each getContainerIterator call starts a fresh pass over the same list;
                    // progress is reported as 1 because the list is already complete.
                    final Iterator<ReadableContainer> itc = outputs.iterator();

                    @Override
                    public float getProgress() {
                        return 1f;
                    }

                    @Override
                    public ReadableContainer next() {
                        return itc.next();
                    }

                    @Override
                    public boolean hasNext() {
                        return itc.hasNext();
                    }

                };
            }

            @Override
            public String getName() {
                return name;
            }
        };
    }
}
