/*
 * Drives the PPM engine as an iterative director that runs a chain of map-reduce jobs, one per
 * iteration. init parses the settings and builds a Controller. Each iteration calls
 * getExecutionPlan for the current job, and postAnalyze then feeds the reducer output to the
 * controller and advances mrJob to the next step. The chain runs missing detection, regression
 * fit, AR fit, covariance estimation, AR refit, regression refit, an optional model test,
 * training, and post estimation. Finishing post estimation sets state to Finished and exports,
 * after which finished() reports true.
 */
package com.qualara.ac.ppm;

import com.qualara.ac.acbase.ACConstants;
import com.qualara.ac.acbase.ACDirectorDescriptor;
import com.qualara.ac.acbase.channels.RecordChannelHelper;
import com.qualara.ac.acbase.mr.ACMRJobsLog;
import com.qualara.ac.acbase.parameter.MutableParameters;
import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.BlockArrayInputStream;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmapreduce.Finalizer;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.VarListHelper;
import com.qualara.ac.acregres.modeltests.parallelmodeltests.ModelEffectsTypeIIIList;
import com.qualara.ac.acregres.modeltests.parallelmodeltests.ModelTestTypeIIIMRResult;
import com.qualara.ac.acregres.modeltests.parallelmodeltests.ModelTestTypeIIISharedData;
import com.qualara.ac.ppm.base.PPMMessageService;
import com.qualara.ac.ppm.base.PPMUtils;
import com.qualara.ac.ppm.mr.Controller;
import com.qualara.ac.ppm.mr.MapReduceJob;
import com.qualara.ac.ppm.mr.PPMMapReduceFactory;
import com.qualara.ac.ppm.settings.PPMSettings;
import com.qualara.ac.ppm.settings.SettingParser;
import com.qualara.ac.ppm.settings.SupportedParameters;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.ContainerChannel;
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

import org.apache.log4j.Logger;

/**
 * This class is the iterative director component of PPM engine.
 */
public class PPMIterativeExecutionDirector implements IterativeExecutionDirector, DataModelConsumer,
        ContainerProducerDirector {
    private static final Logger log = Logger.getLogger(PPMIterativeExecutionDirector.class);
    /**
     * Expected iteration count, reported through getNumIterationsHint. It also serves as the flag
     * that the optional model test job is in the chain: it becomes 9 once the controller reports a
     * model test.
     */
    private int totalMRjobs = 8;
    private ACMRJobsLog acLog = new ACMRJobsLog();
    /**
     * Moves from Loaded to Initialized in init, to Finished after post estimation, or to Failed on
     * any error. postAnalyze does nothing unless it is Initialized.
     */
    private ACConstants.State state = ACConstants.State.Loaded;
    private DirectorContext context;
    private DataModel dataModel;
    private Controller controller;
    /**
     * The same list instance is handed to the Controller in init and wrapped as the output
     * container channel by getContainerChannel.
     */
    private List<ReadableContainer> outputContainers = new ArrayList<ReadableContainer>();
    /**
     * The job the next plan is built for, so the first iteration always starts with missing
     * detection.
     */
    private MapReduceJob mrJob = MapReduceJob.MISSING_DETECTING;

    @Override
    public DirectorDescriptor getDescriptor() {
        return new ACDirectorDescriptor("ppm", "ppm",
                "iterative director component of PPM engine", SupportedParameters.getSupportedParameters());
    }

    @Override
    public void init(Parameters parametersInput, DirectorContext contextInput) {
        context = contextInput;
        MutableParameters parameters = new MutableParameters(parametersInput);
        try {
            PPMMessageService.getIntance().setMessageService(context.getMessageService());
            // Uses the data model stored by setDataModel, so that call has to come before init. If
            // it never came, null is passed here and to the Controller.
            VarList varList = VarListHelper.createVarList(dataModel, parameters);
            SettingParser settingParser = new SettingParser(varList, parameters, true);
            PPMSettings settings = settingParser.parse();
            controller = new Controller(context.getContainerService(), outputContainers, context.getApplicationInfo(),
                    dataModel, settings, varList, parameters);
            state = ACConstants.State.Initialized;
        } catch (ACException e) {
            // Any failure marks the director Failed before rethrowing. Exceptions other than
            // ACException are wrapped with the unknown-error message.
            state = ACConstants.State.Failed;
            log.error("Error occured while initializing: " + e);
            throw e;
        } catch (Exception e) {
            state = ACConstants.State.Failed;
            log.error("Unknown error occured while initializing: " + e);
            throw new ACException(e, ACMessages.UNKNOWN_ERROR);
        }
    }

    @Override
    public ExecutionPlan getExecutionPlan() {
        // Starts the job in the jobs log, then sets its name as the jobType parameter, which the
        // mapper reads, before asking the controller for the plan.
        acLog.startMRJob(mrJob.toString());
        this.controller.getParameters().setParameter(Parameter.makeStringParam("jobType", mrJob.toString()));
        ExecutionPlan result = controller.getExecutionPlan(mrJob);
        return result;
    }

    @Override
    public DirectorExecutionResults postAnalyze(DirectorExecutionResults previousResults) {
        try {
            // Once the director has finished or failed, later calls return null without consuming
            // anything.
            if (state != ACConstants.State.Initialized) {
                return null;
            }
            RecordIterator reducerResultIterator = null;
            // Only the first result is read, as a record channel of reducer output. An empty
            // result set fails with a record channel error.
            Iterator<DirectorExecutionResults.Result> it = previousResults.iterator();
            if (it.hasNext()) {
                DirectorExecutionResults.Result result = it.next();
                reducerResultIterator = result.asRecordChannel().getRecordIterator();
            } else {
                state = ACConstants.State.Failed;
                log.error("no reducer result in postAnalyze()");
                throw new ACException(ACMessages.RECORD_CHANNEL_ERROR);
            }
            // The end of the map-reduce computation is logged before the results are consumed, and
            // the end of the controller step after, so consumption falls between the two marks.
            acLog.endOfMRComputation();
            consumeReduderResults(reducerResultIterator);
            acLog.endOfContoller();

            // advance to the next map-reduce job of the flow
            switch (mrJob) {
                case MISSING_DETECTING:
                    mrJob = MapReduceJob.FIT_REGRESSION;
                    break;
                case FIT_REGRESSION:
                    // The model test decision is taken after the regression fit has been consumed,
                    // and it raises the hint from 8 to 9. Without a model test the chain counts 8
                    // jobs: missing detection, fit, AR fit, covariance, AR refit, refit, training
                    // and post estimation.
                    if (this.controller.isModelTestJob()) {
                        // increase 1 for model test job
                        this.totalMRjobs = 9;
                    }
                    mrJob = MapReduceJob.FIT_AR_MODEL;
                    break;
                case FIT_AR_MODEL:
                    mrJob = MapReduceJob.ESTIMATE_COVARIANCE;
                    break;
                case ESTIMATE_COVARIANCE:
                    mrJob = MapReduceJob.REFIT_AR_MODEL;
                    break;
                case REFIT_AR_MODEL:
                    mrJob = MapReduceJob.REFIT_REGRESSION;
                    break;
                case REFIT_REGRESSION:
                    // With 9 jobs planned, the model test runs between the regression refit and
                    // training; otherwise training follows directly.
                    if (this.totalMRjobs == 9) {
                        mrJob = MapReduceJob.MODEL_TEST;
                    } else {
                        mrJob = MapReduceJob.TRAINING_INST;
                    }
                    break;
                case TRAINING_INST:
                    mrJob = MapReduceJob.POST_ESTIMATION;
                    break;
                case MODEL_TEST:
                    mrJob = MapReduceJob.TRAINING_INST;
                    break;
                // POST_ESTIMATION lands here and stays current. By then consumeReduderResults has
                // set state to Finished, so later postAnalyze calls return null.
                default:
                    break;
            }
            // The previous results are returned unchanged.
            return previousResults;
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

    @Override
    public ContainerChannel getContainerChannel() {
        return PPMUtils.createOutContainerChannel(outputContainers);
    }

    @Override
    public void setDataModel(DataModel dataModel) {
        this.dataModel = dataModel;
        if (this.dataModel == null) {
            log.info("Input datamodel object is null");
        }
    }

    @Override
    public boolean finished() {
        // The jobs log is dumped on every call made while the state is Finished.
        if (state == ACConstants.State.Finished) {
            acLog.dumpLogInfo();
        }
        if (state == ACConstants.State.Finished) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public int getNumIterationsHint() {
        return this.totalMRjobs;
    }

    /**
     * Turns the current job's reducer output into a finalizer result and hands it to the
     * controller together with the job. Fit regression merges partial results through PPMUtils,
     * and the model test deserializes one keyed record into a Type III result. Every other job
     * uses a finalizer from the factory.
     */
    private void consumeReduderResults(RecordIterator iter) throws IOException {
        ACSerializable finalizerResult = null;
        Finalizer finalizer = null;
        if (mrJob == MapReduceJob.FIT_REGRESSION) {
            finalizerResult = PPMUtils.mergeFitRegResults(iter);
            controller.consumeFinalizerResult(mrJob, finalizerResult);
        } else if (mrJob == MapReduceJob.MODEL_TEST) {
            // The result object is built from the model test shared data and the index of its
            // model effect, then filled by readObject from the serialized bytes.
            ModelTestTypeIIISharedData sd = (ModelTestTypeIIISharedData) controller.getMapSharedData(mrJob);
            finalizerResult = new ModelTestTypeIIIMRResult(sd, new ModelEffectsTypeIIIList(
                    controller.getEffectIndex(sd.getModelEffect())));
            // Custom records are filtered out, and only the first remaining record is read.
            RecordIterator newIterator = RecordChannelHelper.filterOutCustomRecordIteratorMultiChunks(iter);
            Record keyedRecord = newIterator.next();
            int numFields = keyedRecord.getNumFields();
            // Byte arrays of the opaque fields are collected in field order, skipping fields of
            // other types. Example: fields opaque, int, opaque give buffers holding the arrays of
            // fields 0 and 2.
            ArrayList<byte[]> buffers = new ArrayList<byte[]>(numFields);
            for (int i = 0; i < numFields; i++) {
                DataVal dataVal = keyedRecord.getField(i);
                if (dataVal.getDataType() == DataVal.DataType.OPAQUE) {
                    ByteBuffer byteBuff = ((OpaqueVal) dataVal).getVal();
                    buffers.add(byteBuff.array());
                }
            }
            DataVal val = keyedRecord.getField(0);
            // Field 0 has to be opaque, otherwise the record is rejected with a serialization
            // error.
            if (DataVal.DataType.OPAQUE != val.getDataType()) {
                throw new ACException(ACMessages.SERIALIZATION_ERROR);
            }
            // convert byteBuffers to data input
            BlockArrayInputStream inStream = new BlockArrayInputStream(buffers);
            DataInput dataInput = new DataInputStream(inStream);
            finalizerResult.readObject(dataInput);
            controller.consumeFinalizerResult(mrJob, finalizerResult);
        } else {
            // The finalizer is set up with the controller's parameters and var list, merges all
            // reducer records in one call, and its result goes to the controller.
            finalizer = PPMMapReduceFactory.createFinalizer(mrJob.toString());
            finalizer.initFinalizer(controller.getParameters(), controller.getVarList(), null);
            finalizer.mergeReducerResults(iter); // get final result once for
            // all,
            controller.consumeFinalizerResult(mrJob, finalizer.getFinalizerResult());
        }
        // Post estimation is the last job. After its result is consumed, the state becomes
        // Finished and the controller exports.
        if (mrJob == MapReduceJob.POST_ESTIMATION) {
            state = ACConstants.State.Finished;
            controller.export();
        }
    }
}
