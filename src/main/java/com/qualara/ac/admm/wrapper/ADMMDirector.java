/*
 * Drives an iterative admm optimization. init parses the settings and builds one starting record
 * (offset, parameters, redundancy flags, zero multipliers) plus the global parameter vector. Each
 * round, getExecutionPlan packs these as mapper shared data into a new ADMMPlan. postAnalyze then
 * reads back one ADMMReduceResults record, and consumeMRResults either marks the run Finished or
 * applies fast-admm extrapolation and the rho update. Once Finished, getContainerChannel writes
 * the history as JSON into a container and returns a one-shot channel over it.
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
import com.qualara.ac.acbase.tuple.Tuple4;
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

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class ADMMDirector implements IterativeExecutionDirector, ContainerConsumerDirector, ContainerProducerDirector {

    private static final Logger log = Logger.getLogger(ADMMDirector.class);

	// --------- DataSubModule ---------

    private int nEstParams = 0;         //supposed to be feature size

	/**
	 * Mutable copy of the input parameters, handed to every ADMMPlan.
	 */
	private MutableParameters parameters = null;

	private DataParallelPlan admmPlan = null;

	/**
	 * Channel name and data kept by setContainers; both stay null when no input entry has data,
	 * and they are passed together to each plan.
	 */
	private String compSharedDataName;

	private OpaqueVal compSharedData=null;

	// --------- variables list ---------

	private List<Tuple4<Integer, double[], CCBitSet, double[]>> dataStream;	// record: mapperOffset, paramM, redundancy info, lagMuls

	/**
	 * Consensus parameter vector of length nEstParams: seeded from the initial parameters, then
	 * replaced by each reduce result.
	 */
	private double[] globalParams;

	/**
	 * init moves it to Initialized and consumeMRResults to Finished; postAnalyze accepts only
	 * Initialized, and output exists only in Finished.
	 */
	private ACConstants.State state = ACConstants.State.Loaded;

	private List<OptimHistoryItem> optimHistory;

	private ContainerService containerService;

    private OptimSettings settings;

    /**
     * Counts consumed reduce results, checked against the maximum number of outer iterations.
     */
    private int nIter = 0;

    private ReadableContainer readableContainer = null;

    private boolean isQuad = false;

    private boolean isFastADMM = true;

    /**
     * One-element arrays holding the latest primal and dual left-hand sides; they are passed to
     * the convergence checks, written by transformForFastADMM and read by updateVaryingRho, and -1
     * means nothing saved yet.
     */
    private double[] lhsPrimalConvSaved = new double[1];

    private double[] lhsDualConvSaved = new double[1];

    /**
     * Fast-admm momentum, 1 until the first accepted step; each accepted step sets it to (1 +
     * sqrt(1 + alpha)) / 2, e.g. 1 becomes about 1.207.
     */
    private double alphaFast = 1d;

    private double paramRho = 1d;

    /**
     * Multipliers per data stream record from the last accepted fast step, created with zeros on
     * the first result.
     */
    private List<double[]> lagMulsListPrev = null;

    private ADMMMessageService messageServ = ADMMMessageService.getIntance();

    /**
     * True when the run ends by convergence or by the quadratic shortcut, false when the iteration
     * limit ends it; passed to the JSON exporter.
     */
    private boolean isCov = false;

    public DirectorDescriptor getDescriptor() {
        return new ACDirectorDescriptor("admm", "admm", "Director of admm", SupportedParameters.getSupportedParameters());
	}

	/**
	 * Must run before getExecutionPlan, since it builds the data stream, global parameters and
	 * settings that the plan and postAnalyze use.
	 */
	public void init(Parameters parameters, DirectorContext context) {
        this.parameters = new MutableParameters(parameters);

        containerService = context.getContainerService();

        ADMMMessageService.getIntance().setMessageService(context.getMessageService());

        ParamParser paramParser = ParamParser.getParser(parameters);
        // Only the exact value Quadratic selects the quadratic path, which can end the run after
        // its first result.
        isQuad = paramParser.getString("objectiveFunction").equals("Quadratic");

		settings = new OptimSettings();
        ParametersParser parser = new ParametersParser(this.parameters);
        parser.parse(settings);

        // warning message for ignoring optimization method
        if(isQuad && settings.getOptimizationMethod() != OptimSettings.OptimizationMethod.Automatic) {
            messageServ.sendWarningMessage(Messages.WARNING_SETTING_IGNORE_OPTIM_METHOD_FOR_QUADRATIC, new Object[0]);
        }

        nEstParams = settings.getNumberOfParameters();

		ArrayList<Double> initParams = new ArrayList<Double>();
        CCBitSet initRedInfo = new CCBitSet();

        // Missing initial parameters default to nEstParams zeros; supplied ones must number
        // exactly nEstParams, e.g. with 3 parameters, 2 or 4 values throw.
        if(!parser.parseInitialParameters(initParams)) {
            // if no initial parameters set, set initial parameters to 0s
            for(int i = 0; i < nEstParams; i++) {
                initParams.add(0d);
            }
        } else {
            if(initParams.size() != nEstParams) {
                throw new ACException(Messages.ERR_SETTING_INITIAL_PARAM_INVALID, new Object[0]);
            }
            if(isQuad) {
                messageServ.sendWarningMessage(Messages.WARNING_SETTING_IGNORE_INITIAL_VALUE_FOR_QUADRATIC, new Object[0]);
            }
        }

        // Missing redundancy info defaults to nEstParams true flags; supplied info may be longer
        // than nEstParams but not shorter.
        if(!parser.parseInitialRedundancyInfo(initRedInfo)) {
            // if no initial redundancy info set, set initial redundancy info to true
            for(int i = 0; i < nEstParams; i++) {
                initRedInfo.append(true);
            }
        } else {
            if(initRedInfo.size() < nEstParams)  {
                throw new ACException(Messages.ERR_SETTING_REDUN_INFO_INVALID, new Object[0]);
            }
        }

        // lagMuls, corresponding to paramM
        double[] lagMuls = new double[nEstParams];
        for(int i = 0; i < nEstParams; i++) {
            lagMuls[i] = 0d;
        }

        globalParams = new double[nEstParams];
        for (int i = 0; i < nEstParams; i++) {
            globalParams[i] = initParams.get(i);
        }

        isFastADMM = settings.getFastADMM();

        // reset fast admm parameters
        lhsPrimalConvSaved[0] = -1;
        lhsDualConvSaved[0] = -1;
        alphaFast = 1d;

        paramRho = settings.getRho();

        // the initial data stream holds a single record
        Integer mapperOffset = Integer.MIN_VALUE;

		dataStream = new ArrayList<Tuple4<Integer, double[] , CCBitSet, double[]>>();
		// The starting record carries Integer.MIN_VALUE as its offset, the initial parameters, the
		// redundancy flags and zero multipliers.
		dataStream.add(new Tuple4<Integer, double[], CCBitSet, double[]>(mapperOffset, ACUtils.toDArray(initParams), initRedInfo, lagMuls));

		// Initialize optimization history
		optimHistory = new ArrayList<OptimHistoryItem>();

        //setup state
		state = ACConstants.State.Initialized;
	}

	public ExecutionPlan getExecutionPlan()  {
        if (log.isEnabledFor(Level.DEBUG))
            log.debug("[admm director] getExecutionPlan() Enter");

        // A new plan is built each round so the mappers get the current dataStream and
        // globalParams; the shared component data from setContainers, if any, is passed along
        // under its channel name.
        admmPlan = new ADMMPlan(parameters, generateMapSharedData(), new Tuple2(compSharedDataName, compSharedData));

        if (log.isEnabledFor(Level.DEBUG))
            log.debug("[admm director] getExecutionPlan() Exit");

        return admmPlan;
	}

    /**
     * Reads only the first result and its first record after filtering. An empty filtered
     * iterator, or any state other than Initialized, throws an internal-error ACException. An
     * empty result set leaves the state unchanged.
     */
    public DirectorExecutionResults postAnalyze(DirectorExecutionResults directorExecutionResults) {
		if(state == ACConstants.State.Initialized) {
            Iterator<DirectorExecutionResults.Result> it = directorExecutionResults.iterator();
            // only the first result is consumed
            if(it.hasNext()) {
                DirectorExecutionResults.Result result = it.next();
				RecordIterator iter = RecordChannelHelper.filterOutCustomRecordIteratorMultiChunks(result.asRecordChannel().getRecordIterator());

                ADMMReduceResults redResults = null;

				if(iter.hasNext()) {
					redResults = ACSerializationUtils.readObject(ADMMReduceResults.class, iter.next());
				}
				if(redResults == null) {
					log.error("no reduce result record after filtering");
					throw new ACException(ACMessages.INTERNAL_ERROR, new Object[0]);
				}

                consumeMRResults(redResults);
			}
		} else {
			if(log.isEnabledFor(Level.ERROR))
				log.error("state != Initialized");
			throw new ACException(ACMessages.INTERNAL_ERROR, new Object[0]);
		}

        return directorExecutionResults;
    }

    /**
     * True only after consumeMRResults has set Finished.
     */
    public boolean finished() {
		if(state == ACConstants.State.Finished) {
			return true;
		}
    	return false;
    }

    public int getNumIterationsHint() {
		return 0;
    }

    /**
     * Keeps the first entry with a non-null stream from the first container that has an entries
     * set, and leaves that container open for the stream. If that container has entries but none
     * carries data, it is closed and nothing is kept. A container whose entries set is null is
     * closed and the next one is tried.
     */
    public void setContainers(ContainerChannel containerChannel) {
        if (containerChannel != null) {
            try {   //let analytic handle the exceptions
                Traversable<ReadableContainer> iter = (Traversable<ReadableContainer>) containerChannel.getContainerIterator();
                if(!iter.hasNext()) {
                    return;
                }
                while(iter.hasNext()) {
                    ReadableContainer inputContainer = iter.next();
                    inputContainer.open();
                    Set<String> entries = inputContainer.getEntriesSet();
                    InputStream is = null;
                    if (entries != null) {
                        for(String key : entries) {
                            is = inputContainer.getEntry(key).getData();
                            if(is != null) {
                                compSharedDataName = containerChannel.getName();
                                compSharedData = new OpaqueVal(is);
                                // now only get one of container channel entries
                                return;
                            }
                        }
                        IOUtils.close(new Closeable[]{inputContainer});
                        return;
                    }
                    // close the container without entries
                    IOUtils.close(new Closeable[]{inputContainer});
                }
            } catch (ACException e) {
                // ACException passes through; other exceptions are logged and rethrown as an
                // ACException.
                throw e;
            } catch (Exception e) {
                log.error("failed to read the component shared data container", e);
                throw new ACException(ACMessages.INTERNAL_ERROR, new Object[0]);
            }
        }
	}

	// Generate MapSharedData
	private Tuple2<String, InputStream> generateMapSharedData() {
        // Wraps the current dataStream and globalParams, which consumeMRResults replaces after
        // every round.
        return new Tuple2<String, InputStream>("admmMapperSharedData", ComponentUtils.asInputStream(new ADMMDataStream(dataStream, globalParams)));
	}

    /**
     * Returns null until Finished; after that, each call exports the history again into a new
     * container.
     */
    public ContainerChannel getContainerChannel() {
		if(state == ACConstants.State.Finished) {
			export();
            return new ContainerChannel() {
                public ContainerIterator getContainerIterator() {
                    return new ContainerIterator() {
                        boolean hasNext = true;

                        public boolean hasNext() {
                            return hasNext;
                        }

                        public ReadableContainer next() {
                            // The iterator yields readableContainer once, then reports no more
                            // elements.
                            hasNext = false;
                            return readableContainer;
                        }

                        public float getProgress() {
                            return 0;
                        }
                    };
                }

                public String getName() {
                    return "admmOutputContainerChannel";
                }
            };
		}
		return null;
    }

	/**
	 * Writes the history as admmOutput.json into a container named by the settings and tagged with
	 * a binary data mime type; the exporter also gets isCov and the flag for exporting the
	 * iteration history.
	 */
	private void export() {
        final MetaData meta = new MetaData(
                new Tuple2<String, String>("mime-type", MimeType.APPLICATION_VND_SPSS_DATA_BIN
                        .getMimeType()));

        final WritableContainer writableContainer = containerService.buildContainer(settings.getContainerEntryName(),
                meta);
        OutputStream os = null;
        Writer writer = null;
        try {
            writableContainer.open();
            // Streams are flushed and closed before the container, and readableContainer is taken
            // only after the container is closed; on IOException the streams and the container
            // are closed and an ACException is thrown.
            os = writableContainer.createEntry(new ContainerEntry("admmOutput.json", meta));
            writer = new OutputStreamWriter(os, "UTF-8");
            JsonWriter jsonWriter = new JsonWriter(writer, false);
            JsonExporter exporter = new JsonExporter(optimHistory, isCov, settings.getFlagOfExportIterHistory());
            exporter.export(jsonWriter);
            writer.flush();
            writer.close();
            os.flush();
            os.close();
            writableContainer.close();
            // update readableContainer!!!
            readableContainer = writableContainer.asReadableContainer();
        } catch (IOException e) {
            log.error("failed to write the admm output container", e);
            IOUtils.close(writer, os, writableContainer);
            throw new ACException(ACMessages.INTERNAL_ERROR, new Object[0]);
        }
	}

    /**
     * Counts the round and adopts the reduced data stream and global parameters. It records a
     * history item with the current rho, then decides whether the run ends or continues.
     */
    private void consumeMRResults(ADMMReduceResults redResults) {
        nIter++;

        dataStream = redResults.getDataStream().getList();
        globalParams = redResults.getDataStream().getGlobalParams();

        int nBlocks = redResults.getNBlocks();
        double[] globalParamsPrev = redResults.getGlobalParamsPrev();

        // Sized on the first result to the returned stream, with one zero vector of nEstParams per
        // record.
        if(lagMulsListPrev == null) {
            lagMulsListPrev = new ArrayList<double[]>();
            for(int i = 0; i < dataStream.size(); i++) {
                lagMulsListPrev.add(new double[nEstParams]);
            }
        }

        // Add records to history of optimization
        optimHistory.add(new OptimHistoryItem(globalParams, redResults.getObjFun(), redResults.getPenFun(), redResults.getParamAverage(), redResults.getLagrMultiplierAverage(), paramRho));
        if(log.isEnabledFor(Level.DEBUG)) log.debug(ACUtils.displayDArray(globalParams, "globalParams"));
        if(log.isEnabledFor(Level.DEBUG)) log.debug("objFun:" + redResults.getObjFun());
        if(log.isEnabledFor(Level.DEBUG)) log.debug("penFun:" + redResults.getPenFun());
        if(log.isEnabledFor(Level.DEBUG)) log.debug(ACUtils.displayDArray(redResults.getParamAverage(), "paramAverage"));
        if(log.isEnabledFor(Level.DEBUG)) log.debug(ACUtils.displayDArray(redResults.getLagrMultiplierAverage(), "lagrMultiplierAverage"));
        if(log.isEnabledFor(Level.DEBUG)) log.debug("paramRho:" + paramRho);

        // With no penalty or L2 regularization on a quadratic objective, the run ends after its
        // first result and is marked converged, without residual checks or the iteration limit.
        if (((settings.getPenaltyType() == OptimSettings.PenaltyType.NoPenalty) || (settings.getPenaltyType() == OptimSettings.PenaltyType.L2Regularization)) && isQuad) {
            state = ACConstants.State.Finished;
            isCov = true;
        } else if (nIter >= settings.getMaxNumOfOuterIters() ) {
            messageServ.sendWarningMessage(Messages.WARNING_MAX_ITER_REACHED_OUTER_OPTIM, new Object[0]);
            state = ACConstants.State.Finished;
            isCov = false;
        } else {
            // Extrapolation runs before the check, so the check sees any shifted parameters and
            // multipliers, and the saved residuals it compares against.
            if (isFastADMM) {transformForFastADMM(nBlocks, globalParamsPrev);}
            if (checkConvergence(nBlocks, globalParamsPrev)) {
                state = ACConstants.State.Finished;
                isCov = true;
            } else if (!settings.getIsRhoFixed()) {
                updateVaryingRho();
            }
        }
    }

    /**
     * critE is how far the larger left-hand side has dropped since the last round, with an unsaved
     * -1 counted as 0. For example, a previous pair of 0.8 and 0.5 and a current pair of 0.6 and
     * 0.3 give 0.8 - 0.6 = 0.2 > 0, so the step is accepted. On the first call critE is 0 minus
     * the current maximum.
     */
    private void transformForFastADMM(int nBlocks, double[] globalParamsPrev) {
        if(isFastADMM) {
            double lhsPrimalConv = ADMMUtils.lhsPrimalConv(nBlocks, nEstParams, dataStream, globalParams);
            double lhsDualConv = ADMMUtils.lhsDualConv(nBlocks, nEstParams, paramRho, globalParams, globalParamsPrev);
            double critE = Math.max(Math.max(0, lhsPrimalConvSaved[0]), Math.max(0, lhsDualConvSaved[0])) - Math.max(lhsPrimalConv, lhsDualConv);
            // The saved values are overwritten whether or not the step is accepted.
            lhsPrimalConvSaved[0] = lhsPrimalConv;
            lhsDualConvSaved[0] = lhsDualConv;
            if(critE > 0) {
                double newAlpha = (1 + Math.sqrt(1 + alphaFast)) * 0.5;
                // The first accepted step only raises alpha. The next one, e.g. with alpha 1.207,
                // gets newAlpha = (1 + sqrt(2.207)) / 2 ≈ 1.243 and coef ≈ 0.207 / 1.243 ≈ 0.167,
                // used to shift globalParams and the multipliers by their difference from the
                // previous values.
                if(alphaFast != 1) {
                    double coef = (alphaFast - 1) / newAlpha;
                    ADMMUtils.incrByDiff(globalParams, globalParamsPrev, coef);
                    ADMMUtils.incr4Tuple4ByDiff(dataStream, lagMulsListPrev, coef);
                }
                alphaFast = newAlpha;
                // Each accepted step refreshes lagMulsListPrev from dataStream, after any shift,
                // for the next extrapolation.
                ADMMUtils.copy4FromTuple4(dataStream, lagMulsListPrev);
            }
        }
    }

    /**
     * With Both, the dual check is skipped when the primal check fails, because of the
     * short-circuit &&. A type other than the three handled leaves conv false, so only the
     * iteration limit can end that run.
     */
    private boolean checkConvergence(int nBlocks, double[] globalParamsPrev) {
        boolean conv = false;
        OptimSettings.OuterOptimConvergenceType convType = settings.getOuterOptimConvergenceType();
        if (convType == OptimSettings.OuterOptimConvergenceType.Both) {
            conv = ADMMUtils.checkPrimalConv(nBlocks, nEstParams, settings.getEpsilonAbsolute(), settings.getEpsilonRelative(), dataStream, globalParams, globalParamsPrev, lhsPrimalConvSaved)
                    && ADMMUtils.checkDualConv(nBlocks, nEstParams, settings.getEpsilonAbsolute(), settings.getEpsilonRelative(), paramRho, dataStream, globalParams, globalParamsPrev, lhsDualConvSaved);
        } else if (convType == OptimSettings.OuterOptimConvergenceType.PrimalResidual) {
            conv = ADMMUtils.checkPrimalConv(nBlocks, nEstParams, settings.getEpsilonAbsolute(), settings.getEpsilonRelative(), dataStream, globalParams, globalParamsPrev, lhsPrimalConvSaved);
        } else if (convType == OptimSettings.OuterOptimConvergenceType.DualResidual) {
            conv = ADMMUtils.checkDualConv(nBlocks, nEstParams, settings.getEpsilonAbsolute(), settings.getEpsilonRelative(), paramRho, dataStream, globalParams, globalParamsPrev, lhsDualConvSaved);
        }
        return conv;

    }

    /**
     * Rho is multiplied by tauIncr when the saved primal value exceeds mu times the dual value,
     * divided by tauDecr in the reverse case, and otherwise left alone. For example, with mu 10,
     * tauIncr 2, primal 5 and dual 0.3: 5 > 3, so rho goes from 1 to 2.
     */
    private void updateVaryingRho() {
        double paramMu = settings.getParamMu();
        double tauIncr = settings.getTauIncr();
        double tauDecr = settings.getTauDecr();
        boolean rhoChanged = true;
        double paramRhoOld = paramRho;
        if ( lhsPrimalConvSaved[0] > paramMu * lhsDualConvSaved[0] ) {
            paramRho *= tauIncr;
        } else if ( lhsDualConvSaved[0] > paramMu * lhsPrimalConvSaved[0] ) {
            paramRho /= tauDecr;
        } else {
            rhoChanged = false;
        }
        // On a change, settings gets the new rho, and dataStream is passed to ADMMUtils.scaleU
        // with old over new rho, e.g. 1 / 2 = 0.5.
        if ( rhoChanged ) {
            settings.setRho(paramRho);
            double coef = paramRhoOld / paramRho;
            ADMMUtils.scaleU(coef, dataStream);
        }

    }

}
