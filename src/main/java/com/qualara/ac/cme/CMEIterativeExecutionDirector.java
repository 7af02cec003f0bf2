/*
 * Runs a two-job map-reduce computation in the analytic framework and publishes the resulting
 * statistics XML as an output container. The framework first hands over the data model and a
 * container channel that must hold at least one container. init then builds a variable list and a
 * ModelBuilder, which supplies the settings and the per-job states. On each iteration,
 * getExecutionPlan asks the ModelBuilder to prepare states for the current job, and the factory
 * turns them into a plan. postAnalyze merges the reducer records, feeds the merged result back to
 * the ModelBuilder and advances the job from INTEREVALDSCOMPUTING to EXTEREVALDSIICOMPUTING and
 * then to UNKNOWN. After the second job, finished reports true and the exported container is
 * served through getContainerChannel.
 */
package com.qualara.ac.cme;

import com.qualara.ac.acbase.ACConstants;
import com.qualara.ac.acbase.ACDirectorDescriptor;
import com.qualara.ac.acbase.channels.RecordChannelHelper;
import com.qualara.ac.acbase.parameter.MutableParameters;
import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.acbase.tuple.Tuple2;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.VarListHelper;
import com.qualara.ac.acxml.XMLHelper;
import com.qualara.ac.cme.base.CMEMapReduceFactory;
import com.qualara.ac.cme.base.CMEMessageService;
import com.qualara.ac.cme.base.MapReduceJob;
import com.qualara.ac.cme.mapreduce.ExterEvalDSIIReducerResult;
import com.qualara.ac.cme.mapreduce.InterEvalDSReducerResult;
import com.qualara.ac.cme.mapreduce.MapReduceResult;
import com.qualara.ac.cme.model.ModelBuilder;
import com.qualara.ac.cme.settings.Settings;
import com.qualara.ac.cme.settings.SupportedParameters;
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
import com.qualara.analyticframework.directorapi.plans.ExecutionPlan;
import com.qualara.datamodel.DataModel;
import com.qualara.datarecord.Record;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * 
 * class CMEIterativeExecutionDirector:cme director
 * 
 */
public class CMEIterativeExecutionDirector implements
        IterativeExecutionDirector, DataModelConsumer,
        ContainerProducerDirector, ContainerConsumerDirector {

    private static final Logger log = Logger
            .getLogger(CMEIterativeExecutionDirector.class);
    /**
     * Returned by getNumIterationsHint; it matches the two jobs that digestResults steps through.
     */
    private int totalMRjobs = 2;
    /**
     * Lifecycle state. postAnalyze does work only while this is Initialized, export sets Finished,
     * and any error in init or postAnalyze sets Failed.
     */
    private ACConstants.State state = ACConstants.State.Loaded;
    private DirectorContext context;
    private MutableParameters parameters;
    private Settings settings;
    private DataModel dataModel;

    private VarList varList;
    /**
     * Becomes true only after the EXTEREVALDSIICOMPUTING results are digested; finished() returns
     * it.
     */
    private boolean mrDone = false;
    /**
     * Job to plan next. It is UNKNOWN before init and again after the last job, and in both cases
     * getExecutionPlan returns null.
     */
    private MapReduceJob mrJob = MapReduceJob.UNKNOWN;
    /**
     * Receives the input container channel in init as its PMML channel and builds one execution
     * plan per job.
     */
    private CMEMapReduceFactory factory = new CMEMapReduceFactory();
    private ModelBuilder modelBuilder;
    /**
     * Filled by export with the statistics XML container; getContainerChannel reads from this
     * list.
     */
    private List<ReadableContainer> outputContainers = new ArrayList<ReadableContainer>();
    /**
     * Set by setContainers and read by init, so setContainers must be called before init.
     */
    private ContainerChannel inputContainer;

    @Override
    public DirectorDescriptor getDescriptor() {
        log.info("getDescriptor");
        return new ACDirectorDescriptor("cme", "cme",
                "iterative director component of cme engine",
                SupportedParameters.getSupportedParameters());
    }

    @Override
    public void init(Parameters params, DirectorContext directorContext) {
        log.info("init");
        // Copied into MutableParameters, and the same object is later passed to the ModelBuilder,
        // to every plan and to the exporter.
        parameters = new MutableParameters(params);
        this.context = directorContext;
        factory.setPmmlChannel(inputContainer);
        // Registers the context's message service with the shared CMEMessageService instance, so
        // other CME classes can reach it.
        CMEMessageService.getIntance().setMessageService(
                this.context.getMessageService());
        try {
            // Uses the dataModel from setDataModel, so setDataModel must be called before init.
            this.varList = VarListHelper.createVarList(dataModel, parameters);
            this.modelBuilder = new ModelBuilder(parameters, this.varList,
                    inputContainer.getContainerIterator());

            this.settings = modelBuilder.getSettings();
            // First job to plan; a failed init leaves mrJob as UNKNOWN, so no plan is ever
            // produced.
            mrJob = MapReduceJob.INTEREVALDSCOMPUTING;
            state = ACConstants.State.Initialized;
        } catch (ACException e) {
            state = ACConstants.State.Failed;
            log.error("Error occured while initializing: " + e);
            // An ACException is rethrown as is; any other exception is wrapped with UNKNOWN_ERROR,
            // so callers only ever see ACException.
            throw e;
        } catch (Exception e) {
            state = ACConstants.State.Failed;
            log.error("Unknown error occured while initializing: " + e);
            throw new ACException(e, ACMessages.UNKNOWN_ERROR);
        }
    }

    @Override
    public void setDataModel(DataModel model) {
        log.info("setDataModel");
        this.dataModel = model;
    }

    @Override
    public void setContainers(ContainerChannel containers) {
        if (log.isDebugEnabled()) {
            log.debug("setContainers() Enter");
        }
        // A null channel is ignored and the earlier inputContainer is kept; a non-null channel
        // with no container is rejected with PMML_NOT_EXISTING.
        if (containers != null) {
            this.inputContainer = containers;
            ContainerIterator containerIter = containers.getContainerIterator();
            if (!containerIter.hasNext()) {
                throw new ACException(ACMessages.PMML_NOT_EXISTING);
            }
        }
        if (log.isDebugEnabled()) {
            log.debug("setContainers() Exit");
        }
    }

    @Override
    public ContainerChannel getContainerChannel() {
        log.info("getContainerChannel");
        return new ContainerChannel() {
            // The iterator is created once per channel and shared by every ContainerIterator the
            // channel hands out, so a second getContainerIterator call continues where the first
            // one stopped.
            private Iterator<ReadableContainer> iter = outputContainers
                    .iterator();
            private int contIterCount = 0;

            @Override
            public ContainerIterator getContainerIterator() {
                return new ContainerIterator() {
                    @Override
                    public boolean hasNext() {
                        return iter.hasNext();
                    }

                    @Override
                    public ReadableContainer next() {
                        contIterCount++;
                        return iter.next();
                    }

                    @Override
                    public float getProgress() {
                        // Progress depends on how many containers have been taken: 0 before any
                        // next, 0.1 after one, and 1 after two or more.
                        switch (contIterCount) {
                        case 0:
                            return 0f;
                        case 1:
                            return 0.1f;
                        default:
                            return 1f;
                        }
                    }
                };
            }

            @Override
            public String getName() {
                return "CMEOutputContainerChannel";
            }
        };
    }

    @Override
    public ExecutionPlan getExecutionPlan() {
        log.info("getExecutionPlan");
        ExecutionPlan result = null;
        // A plan exists only while a job is pending; after the last job this returns null.
        if (mrJob != MapReduceJob.UNKNOWN) {
            // The ModelBuilder supplies two serializable states for the job, which the factory
            // receives as the first and second state of a plan named after the job.
            Tuple2<ACSerializable, ACSerializable> states = modelBuilder
                    .prepareMRJobs(mrJob, parameters);
            result = factory.createExecutionPlan(mrJob.toString(), parameters,
                    states.first, states.second);
        }
        log.info("Current mrJob: " + mrJob);
        return result;
    }

    @Override
    public DirectorExecutionResults postAnalyze(
            DirectorExecutionResults results) {
        log.info("postAnalyze");
        RecordChannel reducerResult;
        try {
            // In any state other than Initialized (Failed, Finished or never initialized), this
            // returns null without reading the results.
            if (state != ACConstants.State.Initialized) {
                return null;
            } else {
                reducerResult = null;
                Iterator<DirectorExecutionResults.Result> it = results.iterator();
                // Only the first result is read and any others are ignored; an empty result set
                // marks the director Failed with RECORD_CHANNEL_ERROR.
                if (it.hasNext()) {
                    DirectorExecutionResults.Result result = it.next();
                    reducerResult = result.asRecordChannel();
                } else {
                    state = ACConstants.State.Failed;
                    log.error("no reducer result in postAnalyze()");
                    throw new ACException(ACMessages.RECORD_CHANNEL_ERROR);
                }
                digestResults(reducerResult, mrJob);
            }
            // Returns the same results object it was given.
            return results;
        } catch (ACException e) {
            state = ACConstants.State.Failed;
            log.error("Error occured while post analyzing: " + e);
            throw e;
        } catch (Exception e) {
            state = ACConstants.State.Failed;
            log.error("Unknown error occured while post analyzing: " + e);
            throw new ACException(e, ACMessages.UNKNOWN_ERROR);
        }
    }

    private void digestResults(RecordChannel ch, MapReduceJob job) {
        if (log.isDebugEnabled()) {
            log.debug("enter digestResults");
        }
        // The merge must run first: consumeMRResults needs the combined result of the job that
        // just ran before mrJob moves on.
        ACSerializable finalizerResult = mergeFinalResults(ch, job);
        modelBuilder.consumeMRResults(job, finalizerResult);

        // Moves the job forward one step: INTEREVALDSCOMPUTING is followed by
        // EXTEREVALDSIICOMPUTING, and that one ends the run. Any other job leaves mrJob unchanged.
        switch (job) {
        case INTEREVALDSCOMPUTING:
            mrJob = MapReduceJob.EXTEREVALDSIICOMPUTING;
            break;
        case EXTEREVALDSIICOMPUTING:
            mrJob = MapReduceJob.UNKNOWN;
            mrDone = true;
            break;
        default:
            break;
        }

        // Export runs only after the second job's results have reached the ModelBuilder.
        if (this.mrDone) {
            this.export();
        }
        if (log.isDebugEnabled()) {
            log.debug("exit digestResults");
        }
    }

    private ACSerializable mergeFinalResults(RecordChannel ch,
            MapReduceJob job) {
        if (log.isDebugEnabled()) {
            log.debug("enter mergeFinalResults");
        }
        RecordIterator iter = ch.getRecordIterator();
        MapReduceResult finalResult = null;
        // The reducer publishes its results through RecordChannelHelper's multi-chunk generator,
        // so the matching multi-chunk filter is applied here before each record is deserialized.
        RecordIterator newIterator = RecordChannelHelper
                .filterOutCustomRecordIteratorMultiChunks(iter);
        // merge data
        if (job.equals(MapReduceJob.INTEREVALDSCOMPUTING)) {
            while (newIterator.hasNext()) {
                Record record = newIterator.next();
                InterEvalDSReducerResult oneRedResult = ACSerializationUtils
                        .readObject(InterEvalDSReducerResult.class, record);
                // The first reducer record becomes the accumulator and each later record is merged
                // into it. For records r1, r2 and r3, the result is r1 after r1.merge(r2) and
                // r1.merge(r3).
                if (finalResult == null) {
                    finalResult = oneRedResult;
                } else {
                    finalResult.merge(oneRedResult);
                }
            }
            // Runs once, for the first job only, after every reducer record has been merged.
            finalResult.secondMerge(null);
        } else if (job.equals(MapReduceJob.EXTEREVALDSIICOMPUTING)) {
            while (newIterator.hasNext()) {
                Record record = newIterator.next();
                ExterEvalDSIIReducerResult oneRedResult = ACSerializationUtils
                        .readObject(ExterEvalDSIIReducerResult.class, record);
                if (finalResult == null) {
                    finalResult = oneRedResult;
                } else {
                    finalResult.merge(oneRedResult);
                }
            }
        }

        // post op
        if (job.equals(MapReduceJob.INTEREVALDSCOMPUTING)) {
            // The reduce post-operation is applied only to the first job's merged result.
            finalResult.doReducePostOp();
        } else if (job.equals(MapReduceJob.EXTEREVALDSIICOMPUTING)) {
        }

        // finish
        if (log.isDebugEnabled()) {
            log.debug("exit mergeFinalResults");
        }
        return finalResult;
    }

    @Override
    public int getNumIterationsHint() {
        log.info("getNumIterationsHint");
        return totalMRjobs;
    }

    @Override
    public boolean finished() {
        return mrDone;
    }

    private void export() {
        log.info("export StatXML");
        if (log.isDebugEnabled()) {
            log.debug("enter  export");
        }
        // Builds the statistics XML through the context's container service and stores it as an
        // output container.
        outputContainers.add(XMLHelper.writeStatXML2Container(
                this.context.getContainerService(),
                modelBuilder.getStatXMLExporter(this.parameters, dataModel)));

        // Finished makes any later postAnalyze call return null.
        state = ACConstants.State.Finished;
        if (log.isDebugEnabled()) {
            log.debug("exit  export");
        }
    }
}
