/*
 * Runs the master side of an iterative ADMM optimization. init seeds a one-element data stream
 * with the starting parameters, redundancy flags and zero multipliers. Each round,
 * getExecutionPlan packs that stream, the global parameters and any component data captured by
 * setContainers into an ADMMPlan. postAnalyze then reads the reducer's single result record,
 * replaces the stream and parameters with it, appends to the history, and decides whether to stop,
 * optionally applying fast-ADMM extrapolation and adapting rho. Once state reaches Finished,
 * finished() reports true and getContainerChannel exports the history as JSON in one container.
 */
package com.qualara.ac.admm.wrapper;

import com.qualara.ac.acbase.ACConstants;
import com.qualara.ac.acbase.ACDirectorDescriptor;
import com.qualara.ac.acbase.ComponentUtils;
import com.qualara.ac.acbase.channels.RecordChannelHelper;
import com.qualara.ac.acbase.collections.ACUtils;
import com.qualara.ac.acbase.parameter.MutableParameters;
import com.qualara.ac.acbase.parameter.ParamParser;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.acbase.tuple.Tuple5;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.admm.base.ADMMMessageService;
import com.qualara.ac.admm.i18n.Messages;
import com.qualara.ac.admm.mr.ADMMDataStream;
import com.qualara.ac.admm.mr.ADMMReduceResults;
import com.qualara.ac.admm.output.JsonExporter;
import com.qualara.ac.admm.output.OptimHistoryItem;
import com.qualara.ac.admm.setting.OptimSettings;
import com.qualara.ac.admm.setting.ParametersParser;
import com.qualara.ac.admm.setting.SupportedParameters;
import com.qualara.ac.admm.utils.ADMMUtils;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.container.ContainerEntry;
import com.qualara.analyticframework.api.container.ContainerService;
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
import com.qualara.analyticframework.directorapi.plans.DataParallelPlan;
import com.qualara.analyticframework.directorapi.plans.ExecutionPlan;
import com.qualara.datarecord.OpaqueVal;
import com.qualara.datarecord.Record;
import com.qualara.json.JsonWriter;
import com.qualara.math.statistics.CCBitSet;
import com.qualara.utilities.functional.Tuple2;
import com.qualara.utilities.io.IOUtils;
import com.qualara.utilities.mimetype.MimeType;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ADMMDirector implements IterativeExecutionDirector, ContainerConsumerDirector, ContainerProducerDirector {

    private static final Logger log = LogManager.getLogger(ADMMDirector.class);

    /**
     * Count of estimated parameters; it fixes the length of globalParams, the initial multipliers
     * and every array in lagMulsListPrev.
     */
    private int nEstParams = 0;
    private MutableParameters parameters = null;
    private DataParallelPlan admmPlan = null;
    private String compSharedDataName;
    /**
     * Stays null unless setContainers finds an entry with a non-null stream; while null, the
     * plan's shared record carries only one field.
     */
    private OpaqueVal compSharedData = null;

    //intermediate data read from distributed shared storage
    private List<Tuple5<Integer, double[], CCBitSet, double[], int[]>> dataStream;
    private double[] globalParams;
    /**
     * Moves from Loaded to Initialized in init and to Finished in consumeMRResults; postAnalyze
     * accepts results only while Initialized.
     */
    private ACConstants.State state = ACConstants.State.Loaded;
    private List<OptimHistoryItem> optimHistory;
    private ContainerService containerService;

    private OptimSettings settings;
    private boolean isInternalError = false;
    /**
     * Number of reduce results consumed so far, compared against the maximum number of outer
     * iterations.
     */
    private int nIter = 0;

    /**
     * Set only by export and handed out by the output channel's iterator.
     */
    private ReadableContainer readableContainer = null;
    private boolean isQuad = false;

    private boolean isFastADMM = true;
    /**
     * Latest primal and dual residual measures, held in one-element arrays and passed to the
     * ADMMUtils convergence checks; init sets both to -1 to mean no previous round.
     */
    private double[] lhsPrimalConvSaved = new double[1];
    private double[] lhsDualConvSaved = new double[1];
    /**
     * Fast-ADMM extrapolation weight; 1.0 means no extrapolated step has been taken yet.
     */
    private double alphaFast = 1.0;

    /**
     * Current penalty parameter, read from settings in init, possibly changed by updateVaryingRho
     * and recorded in every history item.
     */
    private double paramRho = 1.0;
    /**
     * Created on the first consumeMRResults with one zero array per data stream tuple; it holds
     * the previous values used by the fast-ADMM extrapolation.
     */
    private List<double[]> lagMulsListPrev = null;

    private ADMMMessageService messageServ = ADMMMessageService.getIntance();
    /**
     * True when the run stops through the quadratic shortcut or a passed convergence check, false
     * when it stops at the iteration limit; passed to JsonExporter.
     */
    private boolean isCov = false;

    /**
     * Returns a descriptor for the admm director. A descriptor describes the supported parameters, and also
     * provides id and description of the director.
     *
     * @return Director descriptor.
     */
    @Override
    public DirectorDescriptor getDescriptor() {
        return new ACDirectorDescriptor("admm", "admm",
                "Director of admm", SupportedParameters.getSupportedParameters());
    }

    /**
     * Initializes the director with the parameters.
     * <p>
     * validate parameters and then do the initial task: 1.set intermediate data's initial value
     * 2.initialize the intermediate data schema
     *
     * @param parameters Algorithm paramters.
     * @param context    The context for the director, including services provided by AC.
     */

    @Override
    public void init(Parameters parameters, DirectorContext context) {

        // The wrapped copy is what ParametersParser reads and what each ADMMPlan receives.
        this.parameters = new MutableParameters(parameters);
        containerService = context.getContainerService();
        // The context's message service is registered with the singleton before any warning below
        // is sent.
        ADMMMessageService.getIntance().setMessageService(context.getMessageService());
        ParamParser paramParser = ParamParser.getParser(parameters);

        // A Quadratic objective makes the optimization method and the initial values ignored, with
        // warnings, and lets consumeMRResults finish after one round when there is no penalty or
        // only L2 regularization.
        isQuad = paramParser.getString("objectiveFunction").equals("Quadratic");

        settings = new OptimSettings();
        ParametersParser parser = new ParametersParser(this.parameters);
        parser.parse(settings);

        if (isQuad && settings.getOptimizationMethod() != OptimSettings.OptimizationMethod.Automatic) {
            messageServ.sendWarningMessage(Messages.WARNING_SETTING_IGNORE_OPTIM_METHOD_FOR_QUADRATIC);
        }

        nEstParams = settings.getNumberOfParameters();
        ArrayList<Double> initParams = new ArrayList<>();
        CCBitSet initRedInfo = new CCBitSet();

        // With no initial parameters given, every parameter starts at 0.0; otherwise the count
        // must match exactly, so 3 values for 4 parameters throws.
        if (!parser.parseInitialParameters(initParams)) {
            for (int i = 0; i < nEstParams; i++) {
                initParams.add(0.0);
            }
        } else {
            if (initParams.size() != nEstParams) {
                throw new ACException(Messages.ERR_SETTING_INITIAL_PARAM_INVALID);
            }
            if (isQuad) {
                messageServ.sendWarningMessage(Messages.WARNING_SETTING_IGNORE_INITIAL_VALUE_FOR_QUADRATIC);
            }
        }

        // Redundancy info defaults to true for every parameter; supplied info may be longer than
        // nEstParams but not shorter.
        if (!parser.parseInitialRedundancyInfo(initRedInfo)) {
            for (int i = 0; i < nEstParams; i++) {
                initRedInfo.append(true);
            }
        } else {
            if (initRedInfo.size() < nEstParams) {
                throw new ACException(Messages.ERR_SETTING_REDUN_INFO_INVALID);
            }
        }

        // Multipliers and non-negativity indicators both start at zero for every parameter.
        double[] lagMuls = new double[nEstParams];
        ArrayList<Integer> initNonNegInds = new ArrayList<>();
        for (int i = 0; i < nEstParams; i++) {
            lagMuls[i] = 0;
            initNonNegInds.add(0);
        }

        globalParams = new double[nEstParams];

        // With non-negative regression, a negative start such as -0.5 becomes 0 in globalParams,
        // while the seed tuple below is still built from initParams as given.
        for (int i = 0; i < nEstParams; i++) {
            double initElem = initParams.get(i);
            if (settings.getNonNegRegression() && initElem < 0) {
                globalParams[i] = 0;
            } else {
                globalParams[i] = initParams.get(i);
            }
        }

        isFastADMM = settings.getFastADMM();
        // -1 marks that no residuals exist yet; transformForFastADMM clamps these to 0 when
        // comparing.
        lhsPrimalConvSaved[0] = -1;
        lhsDualConvSaved[0] = -1;
        alphaFast = 1.0;

        paramRho = settings.getRho();

        // The seed tuple's key is Integer.MIN_VALUE, and its redundancy bits and multipliers come
        // from the values prepared above.
        Integer mapperOffset = Integer.MIN_VALUE;
        dataStream = new ArrayList<>();
        dataStream.add(new Tuple5<>(mapperOffset, ACUtils.toDArray(initParams), initRedInfo, lagMuls, ACUtils.toArray(initNonNegInds)));

        optimHistory = new ArrayList<>();
        // Only from here on does postAnalyze accept results.
        state = ACConstants.State.Initialized;

    }

    @Override
    public ExecutionPlan getExecutionPlan() {

        log.debug("[admm director] getExecutionPlan() Enter");
        // A fresh plan is built each round so the mappers see the current stream and global
        // parameters; compSharedData may still be null here.
        admmPlan = new ADMMPlan(parameters, generateMapSharedData(), new Tuple2(compSharedDataName, compSharedData),
                settings);
        log.debug("[admm director] getExecutionPlan() Exit");

        return admmPlan;
    }

    @Override
    public DirectorExecutionResults postAnalyze(DirectorExecutionResults results) {
        // Any other state, including Finished, is an internal error, so iteration has to stop once
        // finished() returns true.
        if (state == ACConstants.State.Initialized) {
            Iterator<DirectorExecutionResults.Result> it = results.iterator();
            // Only the first result, and only its first record after filtering, is read; an empty
            // result set is returned unchanged without counting an iteration.
            if(it.hasNext())
            {
                DirectorExecutionResults.Result result = it.next();
                RecordChannel rc = result.asRecordChannel();
                RecordIterator iter = RecordChannelHelper.filterOutCustomRecordIteratorMultiChunks(rc.getRecordIterator());

                ADMMReduceResults redResults = null;
                if (iter.hasNext()) {
                    Record record = (Record) iter.next();
                    // The record is deserialized into the reducer's ADMMReduceResults; no record
                    // at all is treated as an internal error.
                    redResults = (ADMMReduceResults) ACSerializationUtils.readObject(ADMMReduceResults.class, record);
                }
                if (redResults == null) {
                    log.error("no reduce result record after filtering");
                    throw new ACException(ACMessages.INTERNAL_ERROR);
                }
                consumeMRResults(redResults);
            }

            return results;
        } else {
            log.error("state != Initialized");
            throw new ACException(ACMessages.INTERNAL_ERROR);
        }
    }

    @Override
    public boolean finished() {
        if (state == ACConstants.State.Finished) {
            return true;
        } else {
            return false;
        }
    }

    public int getNumIterationsHint() {
        return 0;
    }

    @Override
    public void setContainers(ContainerChannel containerChannel) {
        // Takes the data of the first entry whose stream is non-null and returns without closing
        // that container, because the OpaqueVal is built from its stream. Once a container lists
        // entries, no later container is examined. ACException propagates, and any other exception
        // is logged and rethrown as an ACException.
        if (containerChannel != null) {
            try {
                Traversable<ReadableContainer> iter = containerChannel.getContainerIterator();
                if (iter.hasNext()) {
                    while (iter.hasNext()) {
                        ReadableContainer inputContainer = iter.next();
                        inputContainer.open();
                        Set<String> entries = inputContainer.getEntriesSet();
                        if (entries != null) {
                            for (String key : entries) {
                                ContainerEntry entry = inputContainer.getEntry(key);
                                InputStream is = entry.getData();
                                if (is != null) {
                                    // The channel name, not the entry key, becomes the name of the
                                    // plan's second shared field.
                                    compSharedDataName = containerChannel.getName();
                                    compSharedData = new OpaqueVal(is);
                                    return;
                                }
                            }
                            IOUtils.close(inputContainer);
                            return;
                        }
                        IOUtils.close(inputContainer);
                    }
                }
            } catch (ACException e) {
                throw e;
            } catch (Exception e) {
                log.error("failed to read the component shared data container", e);
                throw new ACException(ACMessages.INTERNAL_ERROR);
            }
        }
    }

    /*
     * pack the data stream and the global parameters as the mappers' shared data
     */
    private Tuple2<String, InputStream> generateMapSharedData() {
        // The name given here becomes the first field name in the plan's shared-data model.
        return new Tuple2<String, InputStream>("admmMapperSharedData",
                ComponentUtils.asInputStream(new ADMMDataStream(dataStream, globalParams)));
    }

    @Override
    public ContainerChannel getContainerChannel() {

        // export runs on every call once Finished, building a new container each time; before then
        // no channel is offered.
        if (state == ACConstants.State.Finished) {
            export();
            return new ContainerChannel() {

                @Override
                public ContainerIterator getContainerIterator() {
                    return new ContainerIterator() {
                        // The iterator hands out the single exported readableContainer exactly
                        // once.
                        boolean hasNext = true;

                        @Override
                        public boolean hasNext() {
                            return hasNext;
                        }

                        @Override
                        public ReadableContainer next() {
                            hasNext = false;
                            return readableContainer;
                        }

                        public float getProgress() {
                            return 0.0f;
                        }
                    };

                }

                @Override
                public String getName() {
                    return "admmOutputContainerChannel";
                }
            };
        } else {
            return null;
        }
    }

    private void export() {
        // The writer is closed before the entry stream, and the container is closed before a
        // readable view is taken. If an IOException occurs, the streams and container are closed
        // and an ACException is thrown.
        MetaData meta = new MetaData(new Tuple2("mime-type", MimeType.APPLICATION_VND_SPSS_DATA_BIN.getMimeType()));
        // The container name comes from settings, and its one entry, admmOutput.json, carries the
        // same binary mime-type metadata.
        WritableContainer writableContainer = containerService.buildContainer(settings.getContainerEntryName(), meta);
        OutputStream os = null;
        Writer writer = null;

        try {
            writableContainer.open();

            os = writableContainer.createEntry(
                    new ContainerEntry("admmOutput.json", meta));

            writer = new OutputStreamWriter(os, "UTF-8");

            JsonWriter jsonWriter = new JsonWriter(writer, false);

            // The exporter receives the whole history, the convergence flag, the setting that
            // chooses whether per-iteration history is written, and the internal-error flag.
            JsonExporter exporter = new JsonExporter(optimHistory, isCov, settings.getFlagOfExportIterHistory(),
                    isInternalError);
            exporter.export(jsonWriter);

            writer.flush();
            writer.close();
            os.flush();
            os.close();

            writableContainer.close();

            // The readable view is taken only after the writable container is closed, so it sees
            // the finished entry.
            readableContainer = writableContainer.asReadableContainer();
        } catch (IOException ex) {
            log.error("failed to write the admm output container", ex);
            IOUtils.close(writer, os, writableContainer);
            throw new ACException(ACMessages.INTERNAL_ERROR);
        }
    }

    /**
     * consume map-reduce results in master.
     *
     * @param redResults map-reduce results
     */
    private void consumeMRResults(ADMMReduceResults redResults) {
        // Counted before the stop checks, so with a limit of 1 the first consumed result ends the
        // run.
        nIter++;

        dataStream = redResults.getDataStream().getList();
        // Stream and parameters are replaced wholesale; globalParamsPrev, also from the reducer,
        // is the previous round's parameters that the residual checks compare against.
        globalParams = redResults.getDataStream().getGlobalParams();
        isInternalError = redResults.isInternalError();

        int nBlocks = redResults.getNBlocks();
        double[] globalParamsPrev = redResults.getGlobalParamsPrev();

        // Sized once from the first stream received; later rounds reuse these arrays.
        if (lagMulsListPrev == null) {
            lagMulsListPrev = new ArrayList<>();
            for (int i = 0; i < dataStream.size(); i++) {
                lagMulsListPrev.add(new double[nEstParams]);
            }
        }

        // The recorded rho is the value used in this round, before any adaptive change below.
        optimHistory.add(new OptimHistoryItem(globalParams, redResults.getObjFun(), redResults.getPenFun(),
                redResults.getParamAverage(), redResults.getLagrMultiplierAverage(), paramRho));

        log.debug(ACUtils.displayDArray(globalParams, "globalParams"));
        log.debug("objFun:" + redResults.getObjFun());
        log.debug("penFun:" + redResults.getPenFun());
        log.debug("internal error happens :" + isInternalError);
        log.debug(ACUtils.displayDArray(redResults.getParamAverage(), "paramAverage"));
        log.debug(ACUtils.displayDArray(redResults.getLagrMultiplierAverage(), "lagrMultiplierAverage"));
        log.debug("paramRho:" + paramRho);

        //no need to iterate for the quadratic problem when there is no penalty
        if (((settings.getPenaltyType() == OptimSettings.PenaltyType.NoPenalty) || (settings.getPenaltyType() == OptimSettings.PenaltyType.L2Regularization)) && isQuad) {
            state = ACConstants.State.Finished;
            isCov = true;
        } else if (nIter >= settings.getMaxNumOfOuterIters()) {
            messageServ.sendWarningMessage(Messages.WARNING_MAX_ITER_REACHED_OUTER_OPTIM);
            state = ACConstants.State.Finished;
            isCov = false;
        } else {
            // Extrapolation happens before the convergence test, so the test sees the adjusted
            // parameters and stream.
            if (isFastADMM) {
                transformForFastADMM(nBlocks, globalParamsPrev);
            }

            if (checkConvergence(nBlocks, globalParamsPrev)) {
                state = ACConstants.State.Finished;
                isCov = true;
            } else if (!settings.getIsRhoFixed()) {
                updateVaryingRho();
            }
        }
    }

    private void transformForFastADMM(int nBlocks, double[] globalParamsPrev) {
        if (isFastADMM) {
            double lhsPrimalConv = ADMMUtils.lhsPrimalConv(nBlocks, nEstParams, dataStream, globalParams);
            double lhsDualConv = ADMMUtils.lhsDualConv(nBlocks, nEstParams, paramRho, globalParams, globalParamsPrev);
            // critE is the previous larger residual, with -1 clamped to 0, minus the current
            // larger one, for example 0.8 - 0.5 = 0.3; it is positive only when the residuals
            // shrank.
            double critE = Math.max(Math.max(0., lhsPrimalConvSaved[0]), Math.max(0., lhsDualConvSaved[0]))
                    - Math.max(lhsPrimalConv, lhsDualConv);

            // The saved residuals are updated whether or not a step is taken, so the next round
            // compares against this one.
            lhsPrimalConvSaved[0] = lhsPrimalConv;
            lhsDualConvSaved[0] = lhsDualConv;

            if (critE > 0) {
                // 2.1 adjust alpha and copy U_k to Uhas_k
                double newAlpha = (1 + Math.sqrt(1 + alphaFast)) * 0.5;
                // 2.2 update theta_k and U_k with corresponding Uhat_k
                if (alphaFast != 1.0) {
                    // Continuing the example, alpha 1.207 gives newAlpha about 1.243 and coef
                    // about 0.207 / 1.243, roughly 0.167.
                    double coef = (alphaFast - 1.0) / newAlpha;
                    // The global parameters and the stream tuples are both moved by coef, using
                    // globalParamsPrev and lagMulsListPrev as the previous values.
                    ADMMUtils.incrByDiff(globalParams, globalParamsPrev, coef);
                    ADMMUtils.incr5Tuple5ByDiff(dataStream, lagMulsListPrev, coef);
                }
                alphaFast = newAlpha;
                // The current tuple values are saved into lagMulsListPrev only after an accepted
                // step, ready for the next extrapolation.
                ADMMUtils.copy5FromTuple5(dataStream, lagMulsListPrev);
            }
        }
    }

    /**
     * check primal residual and dual residual
     *
     * @param nBlocks
     * @param globalParamsPrev
     * @return check result of convergence
     */
    private boolean checkConvergence(int nBlocks, double[] globalParamsPrev) {
        boolean conv = false;

        // The configured type chooses which residual test applies; any other type leaves conv
        // false, so the run continues until the iteration limit.
        OptimSettings.OuterOptimConvergenceType convType = settings.getOuterOptimConvergenceType();
        if (convType == OptimSettings.OuterOptimConvergenceType.Both) {
            // With Both, && skips the dual check whenever the primal check fails.
            conv = (ADMMUtils.checkPrimalConv(nBlocks, nEstParams, settings.getEpsilonAbsolute(),
                    settings.getEpsilonRelative(), dataStream, globalParams, globalParamsPrev, lhsPrimalConvSaved)
                    && ADMMUtils.checkDualConv(nBlocks, nEstParams, settings.getEpsilonAbsolute(), settings.getEpsilonRelative(),
                    paramRho, dataStream, globalParams, globalParamsPrev, lhsDualConvSaved));
        } else if (convType == OptimSettings.OuterOptimConvergenceType.PrimalResidual) {
            conv = ADMMUtils.checkPrimalConv(nBlocks, nEstParams, settings.getEpsilonAbsolute(), settings.getEpsilonRelative(),
                    dataStream, globalParams, globalParamsPrev, lhsPrimalConvSaved);
        } else if (convType == OptimSettings.OuterOptimConvergenceType.DualResidual) {
            conv = ADMMUtils.checkDualConv(nBlocks, nEstParams, settings.getEpsilonAbsolute(), settings.getEpsilonRelative(),
                    paramRho, dataStream, globalParams, globalParamsPrev, lhsDualConvSaved);
        }
        return conv;
    }

    /**
     * update varying Rho according to adaptive varying strategy
     */
    private void updateVaryingRho() {
        double paramMu = settings.getParamMu();
        double tauIncr = settings.getTauIncr();
        double tauDecr = settings.getTauDecr();
        boolean rhoChanged = true;
        double paramRhoOld = paramRho;

        // For example, with mu 10, primal 5 and dual 0.2, 5 > 2 so rho grows by tauIncr; when
        // neither residual exceeds mu times the other, rho is unchanged.
        if (lhsPrimalConvSaved[0] > paramMu * lhsDualConvSaved[0]) {
            paramRho *= tauIncr;
        } else if (lhsDualConvSaved[0] > paramMu * lhsPrimalConvSaved[0]) {
            paramRho /= tauDecr;
        } else {
            rhoChanged = false;
        }

        if (rhoChanged) {
            // The new rho is also written back to settings.
            settings.setRho(paramRho);
            // The stream's scaled multipliers are multiplied by old/new, for example 1/2 = 0.5
            // when rho doubles from 1 to 2, so they stay consistent with the new rho.
            double coef = paramRhoOld / paramRho;
            ADMMUtils.scaleU(coef, dataStream);
        }
    }
}
