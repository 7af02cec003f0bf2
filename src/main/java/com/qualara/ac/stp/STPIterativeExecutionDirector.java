/*
 * Runs the STP engine as a chain of Map-Reduce jobs under the framework's iterative director
 * protocol. setDataModel must come before init, because init builds the var list, the parsed
 * settings and a Controller from that model and the parameters. In each round, getExecutionPlan
 * builds the plan for the current job and postAnalyze takes that job's reducer output. postAnalyze
 * merges the output, hands it to the Controller and moves mrJob to the next job in a fixed order.
 * The state field moves from Loaded to Initialized, or to Failed on any error, and becomes
 * Finished after the POST_ESTIMATION results are exported. getContainerChannel exposes the output
 * container list that was given to the Controller.
 */
package com.qualara.ac.stp;

import com.qualara.ac.acbase.ACConstants;
import com.qualara.ac.acbase.ACDirectorDescriptor;
import com.qualara.ac.acbase.ACMRJobsLog;
import com.qualara.ac.acbase.ACSerializable;
import com.qualara.ac.acbase.ACSerializationUtils;
import com.qualara.ac.acbase.BlockArrayInputStream;
import com.qualara.ac.acbase.MutableParameters;
import com.qualara.ac.acbase.RecordChannelHelper;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmapreduce.Finalizer;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.VarListHelper;
import com.qualara.ac.acregres.modeltests.parallelmodeltests.ModelEffectsTypeIIIList;
import com.qualara.ac.acregres.modeltests.parallelmodeltests.ModelTestTypeIIIMRResult;
import com.qualara.ac.acregres.modeltests.parallelmodeltests.ModelTestTypeIIISharedData;
import com.qualara.ac.stp.base.STPMessageService;
import com.qualara.ac.stp.mr.Controller;
import com.qualara.ac.stp.mr.MapReduceJob;
import com.qualara.ac.stp.mr.STPMapReduceFactory;
import com.qualara.ac.stp.mr.fitregression2.FitRegressionPlan;
import com.qualara.ac.stp.mr.fitregression2.FitRegressionResult;
import com.qualara.ac.stp.parameters.STPSettings;
import com.qualara.ac.stp.parameters.SettingParser;
import com.qualara.ac.stp.parameters.SupportedParameters;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.ContainerIterator;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.analyticframework.directorapi.ContainerProducerDirector;
import com.qualara.analyticframework.directorapi.DataModelConsumer;
import com.qualara.analyticframework.directorapi.DirectorContext;
import com.qualara.analyticframework.directorapi.DirectorDescriptor;
import com.qualara.analyticframework.directorapi.DirectorExecutionResults;
import com.qualara.analyticframework.directorapi.IterativeExecutionDirector;
import com.qualara.analyticframework.directorapi.plans.ExecutionPlan;
import com.qualara.datamodel.DataModel;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.OpaqueVal;
import com.qualara.datarecord.Record;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * iterative director of STP
 * 
 */
public class STPIterativeExecutionDirector implements IterativeExecutionDirector, DataModelConsumer, ContainerProducerDirector {

    private static final Logger log = Logger.getLogger(STPIterativeExecutionDirector.class);

    // number of Map-Reduce jobs; 9 when a model test job is added
    private int totalMRjobs = 8;

    /**
     * Records the start and end of each job and its controller step; its contents are dumped by
     * finished() once the state is Finished.
     */
    private ACMRJobsLog acLog = new ACMRJobsLog();

    /** the execution state of this director */
    private ACConstants.State state = ACConstants.State.Loaded;

    /** the context given by the framework */
    private DirectorContext context;

    /** the datamodel provided by the frame which include both metadata and the RecordChannel */
    private DataModel dataModel;

    /** helper class large object which keep some of the execution state */
    private Controller controller;

    /** a List need to return the output as container channel */
    private List<ReadableContainer> outputContainers = new ArrayList<ReadableContainer>();

    /** indicate which iterative job is current */
    private MapReduceJob mrJob = MapReduceJob.MISSING_VALUE_DETECTING;

    /**
     * Starts in the Loaded state with MISSING_VALUE_DETECTING as the current job; setDataModel and
     * then init must run before any plan is requested.
     */
    public STPIterativeExecutionDirector() {
    }

    /** @return STP director descriptor */
    public DirectorDescriptor getDescriptor() {
        if (log.isEnabledFor(Level.DEBUG)) {
            log.debug("getDescriptor");
        }
        return new ACDirectorDescriptor("stp", "stp", "iterative director component of STP engine", SupportedParameters.getSupportedParameters());
    }

    /**
     * @param parametersInput the parameters passed to the director from framework
     * @param contextInput the context of the director
     */
    public void init(Parameters parametersInput, DirectorContext contextInput) {
        if (log.isEnabledFor(Level.DEBUG)) {
            log.debug("init");
        }

        // The context is stored before the try block because the message service, container
        // service and application info are all read from it inside.
        this.context = contextInput;
        // The MutableParameters object is passed to the Controller, and getExecutionPlan later
        // sets the jobType parameter on the Controller's parameters.
        MutableParameters parameters = new MutableParameters(parametersInput);

        // Any exception marks the director Failed. An ACException is rethrown unchanged and any
        // other exception is wrapped as UNKNOWN_ERROR, so callers get an ACException in both
        // cases.
        try {
            // Initialize message service
            STPMessageService.getIntance().setMessageService(context.getMessageService());

            // construct some metadata
            VarList varList = VarListHelper.createVarList(dataModel, parameters);

            // parsed and validate from both the parameters and the dataModel
            SettingParser settingParser = new SettingParser(varList, parameters, true);
            // A parse or validation failure raised here leaves the Controller unbuilt and the
            // state Failed.
            STPSettings settings = settingParser.parse();

            // constructs a Controller
            controller = new Controller(context.getContainerService(), outputContainers, context.getApplicationInfo(), dataModel, settings, varList,
                    parameters);

            // update state
            state = ACConstants.State.Initialized;
        } catch (ACException e) {
            // update state
            state = ACConstants.State.Failed;
            if (log.isEnabledFor(Level.ERROR)) {
                log.error("Error occured while initializing: " + e);
            }
            throw e;
        } catch (Exception e) {
            // update state
            state = ACConstants.State.Failed;
            if (log.isEnabledFor(Level.ERROR)) {
                log.error("Unknown error occured while initializing: " + e);
            }
            throw new ACException(e, ACMessages.UNKNOWN_ERROR);
        }
    }

    /**
     * @return an ExecutionPlan implementation instance for each Map Reduce job
     */
    public ExecutionPlan getExecutionPlan() {
        if (log.isEnabledFor(Level.DEBUG)) {
            log.debug("getExecutionPlan");
        }

        // Opens the log entry for the job about to run; postAnalyze closes it with
        // endOfMRComputation and endOfContoller.
        acLog.startMRJob(mrJob.toString());

        // The current job name is published as the string parameter jobType before the plan is
        // built, so the plan is created with parameters that name its job.
        controller.getParameters().setParameter(Parameter.makeStringParam("jobType", mrJob.toString()));

        ExecutionPlan result = null;
        // Under the enhanced fit-regression setting, the FIT_REGRESSION_MODEL job gets a dedicated
        // FitRegressionPlan built on the Controller's shared data. handlePreviousResults tests the
        // same condition to merge that job's output. Every other job gets its plan from the
        // Controller. A successful init is required here, because the Controller is dereferenced
        // directly.
        if (controller.getSettings().isEnhanceFitRegression() && mrJob == MapReduceJob.FIT_REGRESSION_MODEL) {
            result = new FitRegressionPlan(controller.getParameters(), controller.getSharedDataOfFitRegression());
        } else {
            result = controller.createExecutionPlan(mrJob);
        }

        return result;
    }

    /**
     * PostProcess the result from Reduce part
     * @param previousResults result from the last Map-Reduce execution phase
     * @return previous unchanged result
     */
    public DirectorExecutionResults postAnalyze(DirectorExecutionResults previousResults) {
        if (log.isEnabledFor(Level.DEBUG)) {
            log.debug("postAnalyze");
        }

        try {
            // Outside the Initialized state (before init, after a failure, or after
            // POST_ESTIMATION finished) the results are ignored and null is returned.
            if (state != ACConstants.State.Initialized) {
                return null;
            }

            // after initialization we must have at least one reducer result; the first one is used
            RecordIterator reducerResultIterator = null;
            // Only the first result is read and any further results are ignored. An empty result
            // set throws RECORD_CHANNEL_ERROR, which the ACException handler below rethrows after
            // marking the state Failed.
            Iterator<DirectorExecutionResults.Result> it = previousResults.iterator();
            if (it.hasNext()) {
                DirectorExecutionResults.Result result = it.next();
                reducerResultIterator = result.asRecordChannel().getRecordIterator();
            } else {
                state = ACConstants.State.Failed;
                if (log.isEnabledFor(Level.ERROR)) {
                    log.error("no reducer result in postAnalyze()");
                }
                throw new ACException(ACMessages.RECORD_CHANNEL_ERROR);
            }
            // The log marks the end of the Map-Reduce computation before the Controller handles
            // the result, and the end of the Controller step afterwards.
            acLog.endOfMRComputation();
            // delegate the result iterator to the handling of the current Map-Reduce job
            handlePreviousResults(reducerResultIterator);

            acLog.endOfContoller();

            // move forward to the next Map-Reduce job
            switch (mrJob) {
            // Job order: MISSING_VALUE_DETECTING, FIT_REGRESSION_MODEL, FIT_AR_MODEL,
            // FIT_MODEL_CHECK_GOODNESS, REFIT_AR_MODEL, REFIT_REGRESSION_MODEL, an optional
            // MODEL_TEST, TRAINING_INST, POST_ESTIMATION. That is 8 jobs, or 9 when the model test
            // is included.
            case MISSING_VALUE_DETECTING:
                mrJob = MapReduceJob.FIT_REGRESSION_MODEL;
                break;
            case FIT_REGRESSION_MODEL:
                // The model-test decision is taken only after the fit-regression result has
                // reached the Controller. It is recorded by raising totalMRjobs to 9, which
                // REFIT_REGRESSION_MODEL later reads to choose its successor.
                if (controller.isModelTestJob()) {
                    totalMRjobs = 9;
                }
                mrJob = MapReduceJob.FIT_AR_MODEL;
                break;
            case FIT_AR_MODEL:
                mrJob = MapReduceJob.FIT_MODEL_CHECK_GOODNESS;
                break;
            case FIT_MODEL_CHECK_GOODNESS:
                mrJob = MapReduceJob.REFIT_AR_MODEL;
                break;
            case REFIT_AR_MODEL:
                mrJob = MapReduceJob.REFIT_REGRESSION_MODEL;
                break;
            case REFIT_REGRESSION_MODEL:
                // Example: with a model test the path is REFIT_REGRESSION_MODEL, MODEL_TEST,
                // TRAINING_INST, POST_ESTIMATION; without one it goes from REFIT_REGRESSION_MODEL
                // straight to TRAINING_INST.
                if (totalMRjobs == 9) {
                    mrJob = MapReduceJob.MODEL_TEST;
                } else {
                    mrJob = MapReduceJob.TRAINING_INST;
                }
                break;
            case MODEL_TEST:
                mrJob = MapReduceJob.TRAINING_INST;
                break;
            case TRAINING_INST:
                mrJob = MapReduceJob.POST_ESTIMATION;
                break;
            // Reached after POST_ESTIMATION, where mrJob stays unchanged because
            // handlePreviousResults has already set the Finished state.
            default:
                break;
            }
        } catch (ACException e) {
            // update state
            state = ACConstants.State.Failed;
            if (log.isEnabledFor(Level.ERROR)) {
                log.error("Error occured while post analyzing: " + e);
            }
            throw e;
        } catch (Exception e) {
            // update state
            state = ACConstants.State.Failed;
            if (log.isEnabledFor(Level.ERROR)) {
                log.error("Unknown error occured while post analyzing: " + e);
            }
            throw new ACException(e, ACMessages.UNKNOWN_ERROR);
        }

        // The input results are returned unchanged; the merged values have already gone to the
        // Controller.
        return previousResults;
    }

    /**
     * @return out put container channels
     */
    public ContainerChannel getContainerChannel() {
        if (log.isEnabledFor(Level.DEBUG)) {
            log.debug("getContainerChannel()");
        }

        // container output from stp
        return new ContainerChannel() {

            /** the iterator of container channel */
            private Iterator<ReadableContainer> iter = outputContainers.iterator();

            // Counts the containers handed out through every iterator of this channel and drives
            // the coarse progress value.
            private int contIterCount = 0;

            @Override
            public ContainerIterator getContainerIterator() {
                // Every iterator from this channel shares the single iter created with the
                // channel, so a second getContainerIterator call resumes where the first stopped
                // rather than starting over.
                return new ContainerIterator() {
                    public boolean hasNext() {
                        return iter.hasNext();
                    }

                    public ReadableContainer next() {
                        contIterCount++;
                        return iter.next();
                    }

                    public float getProgress() {
                        // Progress depends only on how many containers were taken, not on the
                        // total. Example: with three containers it reads 0 before the first, 0.1
                        // after it, then 1 after the second and the third.
                        switch (contIterCount) {
                        case 0:
                            return 0f;
                        case 1:
                            return 0.1f;
                        default:
                            return 1;
                        }
                    }
                };
            }

            public String getName() {
                return "STP_OutputContainerChannel";
            }

        };
    }

    /**
     * A null model is accepted and only logged here; init then passes it to VarListHelper and the
     * Controller.
     */
    public void setDataModel(DataModel dataModel) {
        if (log.isEnabledFor(Level.DEBUG)) {
            log.debug("setDataModel");
        }
        this.dataModel = dataModel;
        if (this.dataModel == null && log.isEnabledFor(Level.DEBUG)) {
            log.debug("Input datamodel object is null");
        }
    }

    /**
     * @return true if this director has no more executions; false otherwise
     */
    public boolean finished() {
        if (log.isEnabledFor(Level.DEBUG)) {
            log.debug("finished");
        }

        // The log is dumped on every call that sees Finished, so repeated calls after the last job
        // dump it again.
        if (state == ACConstants.State.Finished) {
            acLog.dumpLogInfo();
        }

        return state == ACConstants.State.Finished;
    }

    /**
     * @return The number of iterations this director will require
     */
    public int getNumIterationsHint() {
        if (log.isEnabledFor(Level.DEBUG)) {
            log.debug("getNumIterationsHint");
        }
        // Returns 8 until the fit-regression step chooses a model test, then 9, so a hint read
        // early can be one short.
        return totalMRjobs;
    }

    /**
     * Deserializes each remaining record into a FitRegressionResult and merges each later one into
     * the first, so the first object read is mutated and returned. Example: records A, B and C
     * give A merged with B, then with C. With no records the method returns null.
     */
    protected ACSerializable mergedFitRegressionResults(RecordIterator reducerResultsIter) {

        FitRegressionResult finalResult = null;

        RecordIterator newIterator = RecordChannelHelper.filterOutCustomRecordIteratorMultiChunks(reducerResultsIter);
        while (newIterator.hasNext()) {
            Record record = newIterator.next();

            FitRegressionResult mapResult = ACSerializationUtils.readObject(FitRegressionResult.class, record);

            if (finalResult == null) {
                finalResult = mapResult;
                continue;
            }

            finalResult.merge(mapResult);
        }
        return finalResult;
    }

    /**
     * Read previous result from iterator and data input stream
     * 
     * @param iter
     * @throws IOException
     */
    private void handlePreviousResults(RecordIterator iter) throws IOException {

        ACSerializable finalizerResult = null;

        // The job's result is built in one of three ways: merged FitRegressionResults under the
        // enhanced setting, a Type III model-test result read from one record's opaque fields, or
        // otherwise a Finalizer that the factory selects by job name.
        if (controller.getSettings().isEnhanceFitRegression() && mrJob == MapReduceJob.FIT_REGRESSION_MODEL) {
            finalizerResult = mergedFitRegressionResults(iter);

            // pass to controller
            controller.handleFinalizerResult(mrJob, finalizerResult);
        } else if (mrJob == MapReduceJob.MODEL_TEST) {

            // The model-test result is created from the Controller's map shared data for this job,
            // with an effects list built from the index of its model effect; readObject then fills
            // it.
            ModelTestTypeIIISharedData sd = (ModelTestTypeIIISharedData) controller.getMapSharedData(mrJob);
            ModelTestTypeIIIMRResult result = new ModelTestTypeIIIMRResult(sd, new ModelEffectsTypeIIIList(controller.getEffectIndex(sd.getModelEffect())));

            RecordIterator newIterator = RecordChannelHelper.filterOutCustomRecordIteratorMultiChunks(iter);
            // Only one record is read; later records are not consulted.
            Record keyedRecord = newIterator.next();

            int numFields = keyedRecord.getNumFields();
            ArrayList<byte[]> buffers = new ArrayList<byte[]>(numFields);

            // collect the bytes of all opaque fields of the record
            for (int i = 0; i < numFields; i++) {
                // The bytes of every opaque field are collected in field order and non-opaque
                // fields are skipped. Each ByteBuffer's whole backing array is taken.
                DataVal dataVal = keyedRecord.getField(i);
                if (dataVal.getDataType() == DataVal.DataType.OPAQUE) {
                    ByteBuffer byteBuff = ((OpaqueVal) dataVal).getVal();
                    buffers.add(byteBuff.array());
                }
            }

            // Field 0 must be opaque or SERIALIZATION_ERROR is thrown. postAnalyze then marks the
            // state Failed. The check runs after the buffers have been collected.
            DataVal val = keyedRecord.getField(0);

            if (DataVal.DataType.OPAQUE != val.getDataType()) {
                throw new ACException(ACMessages.SERIALIZATION_ERROR);
            }
            // The collected arrays go in field order to BlockArrayInputStream, and a
            // DataInputStream over it supplies the data that readObject consumes.
            BlockArrayInputStream inStream = new BlockArrayInputStream(buffers);
            DataInput dataInput = new DataInputStream(inStream);

            ((ACSerializable) result).readObject(dataInput);

            controller.handleFinalizerResult(mrJob, (ACSerializable) result);
        } else {
            // The finalizer is initialized with the Controller's parameters and var list, with
            // null as its third argument, and mergeReducerResults consumes the reducer iterator.
            Finalizer finalizer = STPMapReduceFactory.createFinalizer(mrJob.toString());
            finalizer.initFinalizer(controller.getParameters(), controller.getVarList(), null);
            finalizer.mergeReducerResults(iter);

            // pass to controller
            controller.handleFinalizerResult(mrJob, finalizer.getFinalizerResult());
        }

        // Only POST_ESTIMATION ends the run. The Controller exports and the state becomes
        // Finished, which makes finished() return true and makes later postAnalyze calls return
        // null.
        if (mrJob == MapReduceJob.POST_ESTIMATION) {
            controller.export();
            state = ACConstants.State.Finished;
        }
    }
}
