/*
 * Runs automatic model selection for a generalized linear model as a state machine that alternates
 * between distributed jobs and local passes over records cached in memory. The field jobType names
 * the next distributed job that getExecutionPlan builds, and the field status names the next local
 * stage that consumeMRResults runs on the cached channel. Stages search distribution and link
 * combinations, variable selection, Wald and score tests, interaction detection, and penalised
 * ADMM fits. The settings object is the shared state: stages overwrite its distribution, link,
 * scale, intercept and effect list in place, and later stages and plans read them back. The
 * required order is init, then getExecutionPlan, then beforeConsume to cache records, then
 * consumeMRResults or one of the ADMM result readers.
 */
package com.qualara.ac.generalizedlinear.modelselection.wrapper;

import com.qualara.ac.acbase.channels.RecordChannelHelper;
import com.qualara.ac.acbase.parameter.MutableParameters;
import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.BlockArrayInputStream;
import com.qualara.ac.acbase.tuple.Tuple2;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmath.optimizer.common.HessianCompMethod;
import com.qualara.ac.acmetadata.MeasureLevel;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.VarListHelper;
import com.qualara.ac.acmetadata.Variable;
import com.qualara.ac.acmetadata.VariableStorage;
import com.qualara.ac.acmetadata.record.FilterRecordIterator;
import com.qualara.ac.acregres.DesignMatrix;
import com.qualara.ac.acregres.DistributionType;
import com.qualara.ac.acregres.FactorTables;
import com.qualara.ac.acregres.ModelEffect;
import com.qualara.ac.generalizedlinear.GLEIterativeExecutionDirector;
import com.qualara.ac.generalizedlinear.admm.autoselection.AutoSelectionProcess;
import com.qualara.ac.generalizedlinear.admm.base.ADMMUtils;
import com.qualara.ac.generalizedlinear.admm.distlinkselection.DistLinkSelectionProcess;
import com.qualara.ac.generalizedlinear.admm.lambdaselection.LambdaSearchPoints;
import com.qualara.ac.generalizedlinear.admm.lambdaselection.LambdaSelectionProcess;
import com.qualara.ac.generalizedlinear.admm.lambdaselection.LambdaSelectionSupport;
import com.qualara.ac.generalizedlinear.admm.lambdawarmselection.LambdaWarmSelectionProcess;
import com.qualara.ac.generalizedlinear.admm.mapper.ADMMSharedData;
import com.qualara.ac.generalizedlinear.admm.variableselection.ADMMVariableSelectionProcess;
import com.qualara.ac.generalizedlinear.base.DummySharedData;
import com.qualara.ac.generalizedlinear.base.GLEBaseDirector;
import com.qualara.ac.generalizedlinear.base.GLECachedRecordChannel;
import com.qualara.ac.generalizedlinear.base.GLEDataModelHelper;
import com.qualara.ac.generalizedlinear.base.GLEFilterRecordIterator;
import com.qualara.ac.generalizedlinear.base.GLEMessageService;
import com.qualara.ac.generalizedlinear.base.GLEModelType;
import com.qualara.ac.generalizedlinear.base.MapReduceJob;
import com.qualara.ac.generalizedlinear.basefunctions.loglikefunctions.LogLikeTweedieHelper;
import com.qualara.ac.generalizedlinear.i18n.Messages;
import com.qualara.ac.generalizedlinear.modelpreparation.ModelPreMRResult;
import com.qualara.ac.generalizedlinear.modelpreparation.TargetDistCount;
import com.qualara.ac.generalizedlinear.modelselection.base.ModelSelectFetchDataMRResult;
import com.qualara.ac.generalizedlinear.modelselection.base.ModelSelectFetchDataPlan;
import com.qualara.ac.generalizedlinear.modelselection.base.ModelSelectMRResult;
import com.qualara.ac.generalizedlinear.modelselection.base.ModelSelectPreForEnhanceMRResult;
import com.qualara.ac.generalizedlinear.modelselection.base.ModelSelectPreMRResult;
import com.qualara.ac.generalizedlinear.modelselection.distlinkfunselect.DistLinkFuncComb;
import com.qualara.ac.generalizedlinear.modelselection.distlinkfunselect.DistLinkFuncGenerateUtils;
import com.qualara.ac.generalizedlinear.modelselection.distlinkfunselect.DistLinkFuncList;
import com.qualara.ac.generalizedlinear.modelselection.distlinkfunselect.DistLinkFuncMRResult;
import com.qualara.ac.generalizedlinear.modelselection.distlinkfunselect.DistLinkFuncModelInfo;
import com.qualara.ac.generalizedlinear.modelselection.distlinkfunselect.DistLinkFuncSelectPlan;
import com.qualara.ac.generalizedlinear.modelselection.distlinkfunselect.DistLinkFuncSharedData;
import com.qualara.ac.generalizedlinear.modelselection.distlinkfunselect.DistLinkHistoryInf;
import com.qualara.ac.generalizedlinear.modelselection.distlinkfunselect.DistLinkSelHistory;
import com.qualara.ac.generalizedlinear.modelselection.distlinkfunselect.DistLinkSelHistoryItem;
import com.qualara.ac.generalizedlinear.modelselection.distlinkfunselect.StorageWithRange;
import com.qualara.ac.generalizedlinear.modelselection.interactiondetection.twowaytestpairsearchstrategy.TwoWayEffect;
import com.qualara.ac.generalizedlinear.modelselection.interactiondetection.twowaytestpairsearchstrategy.TwoWayTestPairSearchStrategyProcess;
import com.qualara.ac.generalizedlinear.modelselection.sample.PreSampleMRResult;
import com.qualara.ac.generalizedlinear.modelselection.sample.PreSamplePlan;
import com.qualara.ac.generalizedlinear.modelselection.sample.SimpleSample;
import com.qualara.ac.generalizedlinear.modelselection.sample.StratifiedSample;
import com.qualara.ac.generalizedlinear.modelselection.variableselection.VarSelectHistory;
import com.qualara.ac.generalizedlinear.modelselection.variableselection.VariableSelectSharedData;
import com.qualara.ac.generalizedlinear.modelselection.variableselection.VariableSelectionMRResult;
import com.qualara.ac.generalizedlinear.modelselection.variableselection.VariableSelectionProcess;
import com.qualara.ac.generalizedlinear.output.ModelSelectionHistory;
import com.qualara.ac.generalizedlinear.settings.GLESettings;
import com.qualara.ac.generalizedlinear.settings.ScaleParaEstType;
import com.qualara.ac.generalizedlinear.settings.SettingParser;
import com.qualara.ac.generalizedlinear.settings.VariableSelectionMethod;
import com.qualara.analyticframework.api.container.ContainerService;
import com.qualara.analyticframework.api.parameters.ParamValue;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.values.RealParamValue;
import com.qualara.analyticframework.api.parameters.values.StringParamValue;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectIntParam;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectListParam;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectParam;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectStringParam;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectStructParam;
import com.qualara.analyticframework.directorapi.DirectorExecutionResults;
import com.qualara.analyticframework.directorapi.plans.ExecutionPlan;
import com.qualara.datamodel.DataModel;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.IntVal;
import com.qualara.datarecord.OpaqueVal;
import com.qualara.datarecord.Record;
import com.qualara.math.MissingValue;
import com.qualara.math.matrix.DenseSymMatrix;
import com.qualara.math.statistics.CCBitSet;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Every piece of selection state lives in instance fields that persist between rounds. Each public
 * method therefore depends on what earlier rounds left in those fields, so one instance serves one
 * selection run from start to end.
 */
public class ModelSelectDirector implements GLEBaseDirector {

	public String copyright() {
		return "Copyright IBM Corp. 2011";
	}

	/**
	 * Every warning raised during selection, such as ignored interaction detection or a forced
	 * switch to LASSO, goes out through this shared message service.
	 */
	private GLEMessageService messageServ = GLEMessageService.getIntance();

	/**
	 * Chooses the stopping rule that checkAfterASE applies after an ASE stage.
	 * MODELSELECTION_INITBUILD sets INIT_CHECK, MODELSELECTION_LOOPBUILD sets LOOP_CHECK, and
	 * MODELSELECTION_SCORE sets FIANL, which always ends the run.
	 */
	private static enum CheckStatus {
		INIT_CHECK, LOOP_CHECK, FIANL
	}

	/**
	 * Names the local stage that the loop in consumeMRResults runs next. A stage either sets the
	 * following status and breaks, or sets a new jobType and returns, in which case the same
	 * status is resumed on the next call. FINISH ends the loop and sets the finish flag.
	 */
	private static enum ModelSelectStatus {
		MODELSELECTION_INITBUILD, MODELSELECTION_LOOPBUILD, MODELSELECTION_ASE, MODELSELECTION_WALD, 
		MODELSELECTION_VARIABLE_SELECTION, MODELSELECTION_SCORE, MODELSELECTION_MODELPREPARE, MODELSELECTION_PREPARATION,
		VARIABLE_SELECTION_SCORE, VARIABLE_SELECTION, VARIABLE_SELECTION_SCORE_PRE, FINISH
	}

	/**
	 * The logger is obtained under another director class, so these debug lines appear under that
	 * class's logger name and not under this one.
	 */
	private static final Logger log = Logger.getLogger(GLEIterativeExecutionDirector.class);

	/**
	 * Set by the build and score stages before the run reaches MODELSELECTION_ASE, so
	 * checkAfterASE knows which of the three stopping rules to apply.
	 */
	private CheckStatus checkCondition;

	/**
	 * Holds the candidate distribution and link combinations. Preparation generates the full list,
	 * the build stages and checkAfterASE narrow it to the current optimum, and the loop refills it
	 * from threeDistLink before each rebuild.
	 */
	private ArrayList<DistLinkFuncComb> distLinkFuncComb = null;
	/**
	 * Collects the top combinations returned by the first build. checkAfterASE copies it into
	 * distLinkFuncComb each time a loop iteration starts, so every loop rebuild compares the same
	 * short list.
	 */
	private ArrayList<DistLinkFuncComb> threeDistLink = null;
	/**
	 * optimDistLinkFunc tracks the combination with the lowest ASE so far, newDistLinkFunc the
	 * winner of the latest build, and lastDistLinkFunc the winner of the previous loop iteration.
	 * checkStop compares the last two.
	 */
	private DistLinkFuncComb optimDistLinkFunc = null;
	private DistLinkFuncComb newDistLinkFunc = null;
	private DistLinkFuncComb lastDistLinkFunc = null;
	/**
	 * optimEffects is the effect set of the lowest ASE, newEffects the set being evaluated now,
	 * lastEffects the set from the previous round, and mainEffects the original user effects.
	 * createE1E2 draws candidates from mainEffects.
	 */
	private ArrayList<ModelEffect> optimEffects = null;
	private ArrayList<ModelEffect> newEffects = null;
	private ArrayList<ModelEffect> lastEffects = null;
	private ArrayList<ModelEffect> mainEffects = null;

	/**
	 * These start as NaN and are first filled in MODELSELECTION_INITBUILD. An ASE stage replaces
	 * the optimum only when newASE is strictly lower, so a tie keeps the earlier model.
	 */
	private double optimASE = Double.NaN;
	private double newASE = Double.NaN;
	private double lastASE = Double.NaN;
	/**
	 * Threshold that divideEffects compares each Wald value against. The constructor replaces this
	 * default with the configured significance level.
	 */
	private double pLevel = 0.05;
	/**
	 * Relative ASE change below which checkStop treats the loop as converged. The constructor
	 * replaces the default.
	 */
	private double tolerance = 1.0E-4;
	/**
	 * Parameter budget. selectSortEffects spends half of whatever the optimum model leaves unused,
	 * and the two-way search receives it as a limit.
	 */
	private int pMax = 5000;
	/**
	 * maxIter bounds the number of loop rounds. nIter counts them from 1 and is incremented only
	 * in the LOOP_CHECK branch of checkAfterASE.
	 */
	private int maxIter = 2;
	private int nIter = 1;
	/**
	 * m1 and m2 are passed to the two-way interaction search. m3 caps the size of the optimum
	 * effect set that may still go on to the Wald or enhancement stage. m4 caps how many effects
	 * sortSelectEffects returns. The constructor loads all four from settings.
	 */
	private int m1 = 100;
	private int m2 = 20;
	private int m3 = 100;
	private int m4 = 20;

	/**
	 * e1 holds the effects a stepwise run starts from and e2 holds its candidates. They are filled
	 * by divideEffects, createE1E2, or the score stage, and then handed to
	 * VariableSelectionProcess.
	 */
	private ArrayList<ModelEffect> e1 = null;
	private ArrayList<ModelEffect> e2 = null;
	/**
	 * When true, MODELSELECTION_WALD builds interaction and squared-covariate candidates from the
	 * top Wald effects instead of splitting effects into two groups.
	 */
	private boolean enhance = false;

	/**
	 * Always the first entry of the latest build result. Its beta, gradient, Hessian and ASE are
	 * copied into the optim fields only when it improves the ASE.
	 */
	private DistLinkFuncModelInfo bestModel = null;
	/**
	 * designMatrix follows the most recent build or preparation pass. optimDesignMatrix is rebuilt
	 * from the factor tables of the best model. initDesignMatrix keeps the layout from the first
	 * build so that loop variable selection always indexes the original main effects.
	 */
	private DesignMatrix designMatrix = null;
	private DesignMatrix optimDesignMatrix = null;
	private DesignMatrix initDesignMatrix = null;

	/**
	 * Indices of the interaction and squared effects appended by prepareForScore. The score stage
	 * adds one to each entry in place when an intercept is used.
	 */
	private int[] twoWayEffects = null;
	private GLESettings settings = null;
	private VarList varList = null;
	/**
	 * Selects which plan getExecutionPlan builds and which branch consumeMRResults takes. Stages
	 * change it whenever new distributed work is needed.
	 */
	private MapReduceJob jobType = MapReduceJob.UNKNOWN;
	private boolean finish = false;
	private VariableSelectionProcess variableSelect = null;

	/**
	 * Frequency total, per-category target counts and target sum. They come from the presample
	 * result or the preparation pass and feed shared data, lambda generation and stepwise
	 * selection.
	 */
	private int totalFreq = 0;
	private TargetDistCount targetDistCount = null;
	private double targetSum = 0.0D;
	private GLEModelType modelType = null;

	/**
	 * Running totals built by prepareForTwoWay and passed to the two-way search. numOfParam counts
	 * parameters and mCov counts single-covariate effects.
	 */
	private int numOfParam = 0;
	private int mCov = 0;

	private TwoWayTestPairSearchStrategyProcess twoWayStrategy = null;
	private List<Integer> facInMainEffect = null;
	/**
	 * 0.0/0.0 evaluates to NaN. init and the presample branch consult MissingValue.isMissing on
	 * this value to decide whether the case count is already known or must be counted first.
	 */
	private double caseCount = 0.0D / 0.0;
	/**
	 * Scale settings saved at the start of conductTwoWay and written back at its end.
	 */
	private ScaleParaEstType scaleType = null;
	private double scaleParam = 0.0D / 0.0;

	/**
	 * Built by parseEffectsToParameter from the current effect list. getExecutionPlan then sets it
	 * into the parameters for auto selection.
	 */
	private Parameter effectsPara = null;
	/**
	 * True when the case count exceeds the sample threshold. It decides between sampling and
	 * fetching every record, and it is passed into the plans and processes.
	 */
	private boolean useSample = false;
	/**
	 * Factor tables saved from the preparation pass. VARIABLE_SELECTION_SCORE rebuilds its
	 * no-intercept design matrix from them.
	 */
	private FactorTables tables = null;
	private MeasureLevel tgtMeasureLevel = null;
	/**
	 * These flags tell getExecutionPlan to copy the distribution and link settings, and the lambda
	 * settings, from settings into the job parameters. consumeMRResults clears the first one at
	 * its start.
	 */
	private boolean updateDistLinkFunc = false;
	private boolean updateLambda = false;
	/**
	 * Estimates of the best model. The Wald and score stages pass them to workers as shared data.
	 */
	private double[] optimBeta = null;
	private double[] optimGrad = null;
	private DenseSymMatrix optimHess = null;

	private ModelSelectionHistory history = null;
	/**
	 * The in-memory record source that every local stage reads. beforeConsume builds it from
	 * sampled or fetched rows, and each local stage iterates it from the start.
	 */
	private RecordChannel recordChannel = null;
	private List<double[]> data = null;
	private boolean tgtIsCat = false;
	/**
	 * The loop in consumeMRResults resumes from this stage. PREPARATION is always the first stage.
	 */
	private ModelSelectStatus status = ModelSelectStatus.MODELSELECTION_PREPARATION;
	private DistLinkFuncMRResult distLinkMRResult = null;
	/**
	 * The scale estimation type set from outside. afterConsume restores it when no sampling
	 * happened.
	 */
	private ScaleParaEstType origScaleType = null;
	private DataModel dataModel = null;
	/**
	 * The combination fixed before the ADMM auto run. getADMMAutoSelectionResult finishes early
	 * when the selected distribution and link match it.
	 */
	private DistLinkFuncComb distLinkCombInRules = null;
	/**
	 * Read only by parseSettingsToParameter, which writes the selected distribution and link back
	 * only for the two distribution and link selection types.
	 */
	private GLEModelType modelSelectType = null;
	private MutableParameters parameters = null;
	private DataModel dataModelOrig = null;
	private boolean parameterSizeWarning = false;
	/**
	 * The shared data most recently built by getExecutionPlan. createFinalizerResult reuses it for
	 * the selection job, so the plan must be built before the finalizer result is created.
	 */
	private ACSerializable mapperSharedData = null;

	/**
	 * Processes that wrap each ADMM job. They are created in getExecutionPlan and later read by
	 * the result methods. The auto and warm processes are created once and reused, so their
	 * internal state carries across rounds.
	 */
	private LambdaSelectionProcess lambdaSelect = null;
	private DistLinkSelectionProcess distLinkSelect = null;
	private ADMMVariableSelectionProcess admmVarSelection = null;
	private AutoSelectionProcess admmAutoSelection = null;
	private LambdaWarmSelectionProcess lambdaWarmSelect = null;
	private ContainerService containerService = null;
	private LogLikeTweedieHelper tweedieHelper = null;
	/**
	 * Lambda grids produced by generateLambdaList. Single-penalty methods use lambdaList and
	 * elastic net uses the list of lambda1 and lambda2 pairs.
	 */
	private double[] lambdaList = null;
	private List<Tuple2<Double, Double>> lambda1Lambda2List = null;
	/**
	 * True when the estimated number of model parameters reaches the large-P threshold. Stepwise
	 * selection is then replaced by LASSO.
	 */
	private boolean isLargeP = false;

	/**
	 * Ensures that the two-way search inside ADMM auto selection runs only once, even though
	 * getExecutionPlan is called again for every auto round.
	 */
	private boolean didTwoWayInADMMAuto = false;
	private ADMMUtils admmUtils = null;

	/**
	 * Starting coefficients and an accompanying bit set for ADMM. They are passed as the two
	 * arguments of each ADMM plan.
	 */
	private Tuple2<double[], CCBitSet> initValues = null;

	/**
	 * isNeedComputeinitValues tells the auto plan whether to recompute initValues.
	 * isReSelectLambda marks that lambda selection is running a second time after the combination
	 * changed. hasCaseCount records whether the case count was known at init.
	 */
	private boolean isNeedComputeinitValues = true;
	private boolean isReSelectLambda = false;
	private double minLambdaASE = Double.POSITIVE_INFINITY;
	private boolean hasCaseCount = false;

	/**
	 * Reads the tuning thresholds from settings once, so later changes to settings do not alter
	 * them. tgtMeasureLevel is also read here, and it decides sampling, the choice of plan, and
	 * how the target mean is computed.
	 */
	public ModelSelectDirector(GLESettings settings, VarList varList, GLEModelType modelType, MutableParameters parameters) {
		this.settings = settings;
		this.varList = varList;
		this.modelType = modelType;
		this.parameters = parameters;
		this.pLevel = settings.getSigLevel();
		this.tolerance = settings.getAutoModelSelectSettings().getAutoDetecStopTol();
		this.pMax = settings.getInterDetectSettings().getMaxParamNum();
		this.maxIter = settings.getAutoModelSelectSettings().getAutoDetecMaxIter();
		this.m1 = settings.getInterDetectSettings().getInterEffConductThres();
		this.m2 = settings.getInterDetectSettings().getInterEffSelectThres();
		this.m3 = settings.getAutoModelSelectSettings().getM3();
		this.m4 = settings.getAutoModelSelectSettings().getM4();
		this.tgtMeasureLevel = varList.getVar(settings.getDependent()).getMeasureLevel();
		this.threeDistLink = new ArrayList<DistLinkFuncComb>();
		this.history = new ModelSelectionHistory(modelType);
		admmUtils = new ADMMUtils();
	}

	/**
	 * Picks the first distributed job. With a known count above the threshold, a categorical
	 * target goes to presample for category counts and a continuous target goes straight to
	 * sampling. A known count at or below the threshold fetches all data. An unknown count always
	 * presamples. For example, with a threshold of 10000, 50000 cases and a nominal target give
	 * MODELSELECTION_PRESAMPLE.
	 */
	public void init() {
		if (!MissingValue.isMissing(caseCount)) {
			hasCaseCount = true;
			useSample = caseCount > settings.getVarSelectSettings().getSampleThres();
			// Flag, nominal and ordinal targets count as categorical. That choice selects
			// stratified over simple sampling and decides how beforeConsume keeps the sampled
			// channels.
			if ((tgtMeasureLevel.equals(com.qualara.ac.acmetadata.MeasureLevel.Flag)) || (tgtMeasureLevel.equals(com.qualara.ac.acmetadata.MeasureLevel.Nominal))
					|| (tgtMeasureLevel.equals(com.qualara.ac.acmetadata.MeasureLevel.Ordinal))) {
				tgtIsCat = true;
			}

			if (useSample) {
				if (tgtIsCat) {
					jobType = MapReduceJob.MODELSELECTION_PRESAMPLE;
				} else if (tgtMeasureLevel.equals(com.qualara.ac.acmetadata.MeasureLevel.Continuous)) {
					jobType = MapReduceJob.MODELSELECTION_SAMPLE;
				}
			} else {
				jobType = MapReduceJob.MODELSELECTION_FETCHDATA_WITHOUTSAMPLE;
			}
		} else {
			// Without a count, presampling must first count the cases. consumeMRResults then picks
			// sampling or fetching from the count returned.
			hasCaseCount = false;
			if ((tgtMeasureLevel.equals(com.qualara.ac.acmetadata.MeasureLevel.Flag)) || (tgtMeasureLevel.equals(com.qualara.ac.acmetadata.MeasureLevel.Nominal))
					|| (tgtMeasureLevel.equals(com.qualara.ac.acmetadata.MeasureLevel.Ordinal))) {
				tgtIsCat = true;
			}

			jobType = MapReduceJob.MODELSELECTION_PRESAMPLE;
		}
	}

	public ModelSelectionHistory getHistory() {
		return history;
	}

	public void setHistory(ModelSelectionHistory history) {
		this.history = history;
	}

	/**
	 * Returns the empty result object that the finished job's serialized output is read into. For
	 * any job not listed, including sampling, it returns null. The selection branch casts
	 * mapperSharedData, so getExecutionPlan must already have run for that job.
	 */
	public ACSerializable createFinalizerResult() {

		ModelSelectMRResult result = null;
		switch (jobType) {
		case MODELSELECTION_PRESAMPLE:
			result = new PreSampleMRResult(settings, this.varList);
			break;
		case MODELSELECTION_FETCHDATA_WITHOUTSAMPLE:
			result = new ModelSelectFetchDataMRResult();
			break;
		case MODELSELECTION_SELECTION:
			result = new DistLinkFuncMRResult(settings, new DistLinkFuncList(
					distLinkFuncComb), varList, (DistLinkFuncSharedData) mapperSharedData);
			break;
		default:
			break;
		}
		return result;
	}

	public boolean isFinish() {
		return this.finish;
	}

	public MapReduceJob getMapReduceJob() {

		return jobType;
	}

	public void setMapReduceJob(MapReduceJob mapReduceJob) {
		this.jobType = mapReduceJob;
	}

	/**
	 * Builds the plan for the current jobType. It first pushes into the parameters any
	 * distribution, link and lambda changes made by earlier stages, then the effect list for auto
	 * selection, then fresh shared data, and finally the plan. Some ADMM branches also read the
	 * cached channel to compute starting values, so beforeConsume must have cached records by
	 * then.
	 */
	public ExecutionPlan getExecutionPlan(MutableParameters parameters) {

		Object plan = null;

		parameters.setParameter(Parameter.makeStringParam("jobType", jobType.name()));

		// Set by stages that changed the distribution or link. It copies each setting into the
		// parameters, removing the old value first so the new one replaces it.
		if (updateDistLinkFunc) {

			if (this.settings.getDistributionType() != null) {
				parameters.removeParameter("distribution");
				String dist = this.settings.getDistributionType().toString();
				// Nominal and ordinal distributions are both sent as MULTINOMIAL, the same name
				// parseSettingsToParameter writes.
				if ((this.settings.getDistributionType().equals(DistributionType.NOMINAL))
						|| (this.settings.getDistributionType().equals(DistributionType.ORDINAL))) {
					dist = "MULTINOMIAL";
				}
				parameters.setParameter(Parameter.makeStringParam("distribution", dist));
			}

			if (this.settings.getLinkFunctionType() != null) {
				parameters.removeParameter("linkFunction");
				parameters.setParameter(Parameter.makeStringParam("linkFunction", this.settings.getLinkFunctionType().toString()));
			}

			parameters.removeParameter("linkParam");
			parameters.setParameter(Parameter.makeRealParam("linkParam", this.settings.getLinkParam()));

			if (this.settings.getScaleParaEstType() != null) {
				parameters.removeParameter("scaleParaEst");
				parameters.setParameter(Parameter.makeStringParam("scaleParaEst", this.settings.getScaleParaEstType().toString()));
			}

			parameters.removeParameter("scaleParaFixedValue");
			parameters.setParameter(Parameter.makeRealParam("scaleParaFixedValue", this.settings.getScaleParaFixedValue()));

			// Only negative binomial and Tweedie carry an extra distribution parameter. For both
			// it comes from getDistParam.
			if (this.settings.getDistributionType().equals(DistributionType.NEG_BINOMIAL)) {
				parameters.removeParameter("negBinomAncFixedVal");
				parameters.setParameter(Parameter.makeRealParam("negBinomAncFixedVal", this.settings.getDistParam()));

				if (this.settings.getNegBinomAncParaEst() != null) {
					parameters.removeParameter("negBinomAncParaEst");
					parameters.setParameter(Parameter.makeStringParam("negBinomAncParaEst", this.settings.getNegBinomAncParaEst().toString()));
				}

			}

			if (this.settings.getDistributionType().equals(DistributionType.TWEEDIE)) {
				parameters.removeParameter("tweedieParam");
				parameters.setParameter(Parameter.makeRealParam("tweedieParam", this.settings.getDistParam()));
			}

		}

		// Set after a lambda step of the ADMM auto run. All three penalty values are sent
		// together.
		if (updateLambda) {

			double lambda = this.settings.getADMMSettings().getPenaltyParamLambda();
			parameters.setParameter(new Parameter("lambda", new RealParamValue(lambda)));
			
			double lambda1 = this.settings.getADMMSettings().getPenaltyParamLambda1();
			parameters.setParameter(new Parameter("lambda1", new RealParamValue(lambda1)));
			
			double lambda2 = this.settings.getADMMSettings().getPenaltyParamLambda2();	
			parameters.setParameter(new Parameter("lambda2", new RealParamValue(lambda2)));
		}

		// Auto selection may have replaced settings' effect list, so the effects parameter is
		// rebuilt from it on every plan.
		if (modelType.equals(GLEModelType.AUTO_DISTLINKFUNC_SELECTION)) {
			parameters.removeParameter("effects");
			parseEffectsToParameter();
			parameters.setParameter(effectsPara);
		}

		// Shared data is rebuilt for every plan, because each job type needs a different kind and
		// because the design matrix and counts may have changed since the last round.
		mapperSharedData = generateMapSharedData();
		if (jobType.name().equals(MapReduceJob.MODELSELECTION_PRESAMPLE.name())) {
			plan = new PreSamplePlan(parameters, mapperSharedData);
		} else if (jobType.name().equals(MapReduceJob.MODELSELECTION_SAMPLE.name())) {
			Variable target = varList.getVar(settings.getDependent());

			// A continuous target uses simple sampling. A categorical target uses stratified
			// sampling, which needs the category counts from the presample result and therefore
			// cannot run before presample. For any other measure level no plan is set.
			if (tgtMeasureLevel.equals(MeasureLevel.Continuous)) {
				plan = new SimpleSample(this.settings, this.varList, caseCount);
			} else if ((tgtMeasureLevel.equals(MeasureLevel.Flag)) || (tgtMeasureLevel.equals(MeasureLevel.Nominal))
					|| (tgtMeasureLevel.equals(MeasureLevel.Ordinal))) {
				String targetName = target.getName();
				String freqName = "";
				long randomSeed = 12345L;

				if (settings.getFrequencyWeightVar() >= 0) {
					freqName = varList.getVar(this.settings.getFrequencyWeightVar()).getName();
				}

				// Category values are decoded in code order 0 to n-1, so position i lines up with
				// entry i of the category counts.
				int catNum = target.getEncoder().getNumOfCategories();
				DataVal[] tgtCatValues = new DataVal[catNum];
				for (int i = 0; i < catNum; i++) {
					tgtCatValues[i] = target.getEncoder().decode(i);
				}

				plan = new StratifiedSample(this.settings, this.varList, targetName, freqName, tgtCatValues, targetDistCount.getDistCounts(),
						randomSeed, true, settings.getVarSelectSettings().getStratifiedSampleSize(), caseCount);
			}
		} else if (jobType.name().equals(MapReduceJob.MODELSELECTION_FETCHDATA_WITHOUTSAMPLE.name())) {
			plan = new ModelSelectFetchDataPlan(parameters, mapperSharedData);
		} else if (jobType.name().equals(MapReduceJob.MODELSELECTION_SELECTION.name())) {
			plan = new DistLinkFuncSelectPlan(parameters, varList, mapperSharedData,
					distLinkFuncComb, useSample, tgtIsCat, hasCaseCount);
		} else if (jobType.name().equals(MapReduceJob.ADMM_LAMBDA_SELECTION.name())) {

			// The starting values are computed from the cached records every time this plan is
			// built.
			initValues = admmUtils.generateInitValuesForADMM(settings, designMatrix, varList, recordChannel.getRecordIterator(), isLargeP);

			// Identity mapping over all current effects, for example 0, 1, 2 for three effects.
			// Every effect in settings is offered to the process.
			int[] effectIndex = new int[settings.getModelEffects().size()];
			for (int i = 0; i < settings.getModelEffects().size(); i++) {
				effectIndex[i] = i;
			}

			lambdaSelect = new LambdaSelectionProcess(this.parameters, settings,
					containerService, recordChannel, tgtIsCat, useSample, designMatrix, effectIndex,
					 (targetDistCount == null ? null : targetDistCount.getDistCounts()), varList, totalFreq, lambdaList, lambda1Lambda2List);

			plan = lambdaSelect.getExecutionPlan(mapperSharedData, initValues.first, initValues.second, hasCaseCount);
		} else if (jobType.name().equals(MapReduceJob.ADMM_DISTLINK_SELECTION.name())) {

			int[] effectIndex = new int[settings.getModelEffects().size()];
			for (int i = 0; i < settings.getModelEffects().size(); i++) {
				effectIndex[i] = i;
			}

			// The candidate list comes from preparation, and this process fits each combination
			// with ADMM.
			distLinkSelect = new DistLinkSelectionProcess(this.parameters, settings, containerService,
					recordChannel, new DistLinkFuncList(distLinkFuncComb), tgtIsCat, useSample, designMatrix, effectIndex,
					(targetDistCount == null ? null : targetDistCount.getDistCounts()), varList, totalFreq);
			plan = distLinkSelect.getExecutionPlan(mapperSharedData, isLargeP, hasCaseCount);

		} else if (jobType.name().equals(MapReduceJob.ADMM_VARIABLE_SELECTION.name())) {
			
			// Variable selection always recomputes starting values and passes the
			// MutableParameters given to this call, not the stored ones.
			initValues = admmUtils.generateInitValuesForADMM(settings, designMatrix, varList, recordChannel.getRecordIterator(), isLargeP);
			
			admmVarSelection = new ADMMVariableSelectionProcess(settings, varList,
					designMatrix, containerService, tgtIsCat, useSample);
			
			plan = admmVarSelection.getExecutionPlan(this.parameters, mapperSharedData, initValues.first, initValues.second, hasCaseCount);

		} else if (jobType.name().equals(MapReduceJob.ADMM_AUTO_SELECTION.name())) {

			// The interaction search runs at most once per run and only when every effect is a
			// main effect. Otherwise a warning explains that interaction detection is ignored.
			if ((!settings.isDetectTwoWayInteraction()) || (didTwoWayInADMMAuto)) {
				// do nothing
			} else {
				if (settings.isAllMainModelEffect()) {
					conductTwoWay();
					didTwoWayInADMMAuto = true;
				} else {
					messageServ.sendWarningMessage(Messages.IGNORE_INTERACTION_DETECT, new Object[0]);
				}
			}
			
			int[] effectIndex = new int[settings.getModelEffects().size()];
			for (int i = 0; i < settings.getModelEffects().size(); i++) {
				effectIndex[i] = i;
			}

			// Created only on the first auto round. Later rounds reuse it because it holds the
			// current step and the lambda results.
			if (null == admmAutoSelection) {
				admmAutoSelection = new AutoSelectionProcess(this.parameters, settings, containerService,
						recordChannel, new DistLinkFuncList(distLinkFuncComb), tgtIsCat, useSample, designMatrix, effectIndex,
						 (targetDistCount == null ? null : targetDistCount.getDistCounts()), varList, totalFreq, lambdaList, lambda1Lambda2List);
				admmAutoSelection.updateDistLinkParameter();
			}
						
			// With user-given penalties there is nothing to search, so the lambdas go straight
			// into the process parameters and the process skips to the distribution and link step.
			if (settings.getADMMSettings().getUserSpecPenaltyParams()) {
				MutableParameters params = admmAutoSelection.getParameters();
				double lambda = this.settings.getADMMSettings().getPenaltyParamLambda();
				params.setParameter(new Parameter("lambda", new RealParamValue(lambda)));
				
				double lambda1 = this.settings.getADMMSettings().getPenaltyParamLambda1();
				params.setParameter(new Parameter("lambda1", new RealParamValue(lambda1)));
				
				double lambda2 = this.settings.getADMMSettings().getPenaltyParamLambda2();
				params.setParameter(new Parameter("lambda2", new RealParamValue(lambda2)));
				
				admmAutoSelection.setStep(AutoSelectionProcess.AutoSelectionStep.DistLinkCombSelection);
			}
			
			// Starting values are recomputed only while this flag is set. The flag is cleared
			// after a lambda step, or when user penalties are fixed, and then the last values or
			// null are passed.
			if (isNeedComputeinitValues == true) {
				initValues = admmUtils.generateInitValuesForADMM(settings, designMatrix, varList, recordChannel.getRecordIterator(), isLargeP);
			}
			plan = this.admmAutoSelection.getExecutionPlan(mapperSharedData, initValues == null ? null : initValues.first, initValues == null ? null : initValues.second, isLargeP, hasCaseCount);
			
		} else if (jobType.name().equals(MapReduceJob.ADMM_LAMBDA_WARM_SELECTION.name())) {

			int[] effectIndex = new int[settings.getModelEffects().size()];
			for (int i = 0; i < settings.getModelEffects().size(); i++) {
				effectIndex[i] = i;
			}
			
			// The warm selection process and its starting values are created only once. Later warm
			// rounds keep the same starting values.
			if (null == lambdaWarmSelect) {
				lambdaWarmSelect = new LambdaWarmSelectionProcess(this.parameters, settings,
						containerService, recordChannel, tgtIsCat, useSample, designMatrix, effectIndex,
						 (targetDistCount == null ? null : targetDistCount.getDistCounts()), varList, totalFreq, lambdaList, lambda1Lambda2List);
				
				if (initValues == null) {
					initValues = admmUtils.generateInitValuesForADMM(settings, designMatrix, varList, recordChannel.getRecordIterator(), isLargeP);
				}
				
			}
			
			plan = lambdaWarmSelect.getExecutionPlan(mapperSharedData, initValues.first, initValues.second, hasCaseCount);
		}

		// The plan is null when no branch matches, for example sampling with a target that is
		// neither continuous nor categorical.
		return (ExecutionPlan) plan;
	}

	/**
	 * Uses the result of the finished job. Presample only chooses the next job. Fetch, sample and
	 * selection results run local stages in a loop until a stage finishes or returns after setting
	 * a new jobType. Because status is kept, the next call resumes at the stage that requested the
	 * job.
	 */
	public void consumeMRResults(ACSerializable finalizerResult) {
		// Cleared here, so the next plan sends distribution and link parameters only when a stage
		// in this call set the flag again.
		updateDistLinkFunc = false;
		switch (jobType) {
		case MODELSELECTION_PRESAMPLE: {
			PreSampleMRResult mrResult = (PreSampleMRResult) finalizerResult;
			this.targetDistCount = mrResult.getTargetDistCount();

			// With no count from init, presample supplies it. For example, 8000 cases against a
			// threshold of 10000 lead to fetching all data, and 20000 cases lead to sampling.
			if (MissingValue.isMissing(this.caseCount)) {

				caseCount = ((PreSampleMRResult) finalizerResult).getCaseCount();
				useSample = caseCount > settings.getVarSelectSettings().getSampleThres();
				if (useSample) {
					jobType = MapReduceJob.MODELSELECTION_SAMPLE;
				} else {
					jobType = MapReduceJob.MODELSELECTION_FETCHDATA_WITHOUTSAMPLE;
				}

			} else {
				// A known count only reaches presample when init chose it for stratified sampling,
				// so sampling always comes next.
				jobType = MapReduceJob.MODELSELECTION_SAMPLE;
			}

			break;
		}
		case MODELSELECTION_FETCHDATA_WITHOUTSAMPLE:
		case MODELSELECTION_SELECTION:
		case MODELSELECTION_SAMPLE:

			// the selection steps run locally on the cached records until finished or a new job is needed
			while (!status.equals(ModelSelectStatus.FINISH)) {

				// A single loop counter is shared by the index loops of several stages.
				int i;
				switch (status) {
				case MODELSELECTION_PREPARATION: {
					
					// Auto lambda mode means auto selection with a penalised method and no user
					// penalties. Forward stepwise auto is the other auto mode. Either mode fixes
					// one combination in settings before the preparation pass, so that pass runs
					// under it.
					boolean isADMMAutoLambda = modelType.equals(GLEModelType.AUTO_DISTLINKFUNC_SELECTION) 
							&& !settings.getADMMSettings().getVariableSelectionMethod().equals(VariableSelectionMethod.FORWARD_STEPWISE)
							&& !settings.getADMMSettings().getUserSpecPenaltyParams();
					
					boolean isFSAuto = modelType.equals(GLEModelType.AUTO_DISTLINKFUNC_SELECTION) 
							&& settings.getADMMSettings().getVariableSelectionMethod().equals(VariableSelectionMethod.FORWARD_STEPWISE);
					if (isADMMAutoLambda || isFSAuto) {
						distLinkCombInRules = admmUtils.generateDistLinkCombination4LambdaSelection(settings, 
								varList.getTarget().getMeasureLevel(), varList.getTarget().getEncoder().getNumOfCategories(), isADMMAutoLambda);
						settings.setDistributionType(distLinkCombInRules.getDistributionType());
						settings.setDistParam(distLinkCombInRules.getDistParam());
						settings.setLinkFunctionType(distLinkCombInRules.getLinkFunctionType());
						settings.setLinkParam(distLinkCombInRules.getLinkParam());
						settings.setScaleParaEstType(distLinkCombInRules.getScaleParaEstType());
						settings.setScaleParaFixedValue(distLinkCombInRules.getFixedScaleParam());
						settings.setNegBinomAncParaEst(distLinkCombInRules.getNegBinomAncParaEst());
					}
					

					// The preparation pass reads the cached records once. It returns the frequency
					// total, the target category counts and sum, the Tweedie helper and the factor
					// tables that the design matrix is built from.
					ModelSelectPreMRResult mrResult = new ModelSelectPreMRResult(this.settings, this.varList);
					mrResult.processRecordChannel(this.recordChannel);
					this.totalFreq = mrResult.getFreqCount();
					this.targetDistCount = mrResult.getTargetDistCount();
					this.targetSum = mrResult.getTargetSum();
					tweedieHelper = mrResult.getTweedieHelper();

					if (this.modelType.equals(GLEModelType.VARIABLE_SELECTION)) {

						// The design matrix must exist before the two-way search, because
						// conductTwoWay passes it to the strategy and replaces it when
						// interactions are added.
						this.designMatrix = createDesignMatrix(mrResult.getFindAllParams().getTables());
						this.tables = mrResult.getFindAllParams().getTables();
						if (this.settings.isDetectTwoWayInteraction()) {
							if (this.settings.isAllMainModelEffect()) {
								conductTwoWay();
							} else {
								messageServ.sendWarningMessage(Messages.IGNORE_INTERACTION_DETECT, new Object[0]);
							}
						}

						// Estimates the model parameters per target. For example, 10 fixed
						// parameters give 20 for a nominal target with 3 categories. For an
						// ordinal target with intercept and 3 categories they give 10 - 1 + 2 =
						// 11.
						int numOfParams = designMatrix.getNFixedParameters();

						MeasureLevel measureLevel = varList.getTarget().getMeasureLevel();
						int numOfCats = 1;
						if ((measureLevel.equals(MeasureLevel.Nominal)) || (measureLevel.equals(MeasureLevel.Ordinal))
								|| (measureLevel.equals(MeasureLevel.Flag))) {
							numOfCats = varList.getTarget().getEncoder().getNumOfCategories();
						}

						if (measureLevel.equals(MeasureLevel.Nominal)) {
							numOfParams *= (numOfCats - 1);
						} else if (measureLevel.equals(MeasureLevel.Ordinal)) {
							if (settings.isIntercept()) {
								numOfParams--;
							}
							numOfParams += numOfCats - 1;
						}

						isLargeP = (numOfParams >= settings.getADMMSettings().getLargePThreshold());

						VariableSelectionMethod method = this.settings.getADMMSettings().getVariableSelectionMethod();

						if (method.equals(VariableSelectionMethod.FORWARD_STEPWISE)) {

							// Stepwise is not used for large P. VARIABLE_SELECTION switches the
							// method to LASSO and takes the lambda path instead.
							if (isLargeP) {
								status = ModelSelectStatus.VARIABLE_SELECTION;
								break;
							}

							// For a model without intercept, other than ordinal, the intercept is
							// switched on here. The two score stages then first pick start effects
							// with an intercept, and after that rebuild without it.
							if ((!this.settings.isIntercept()) && (!this.settings.getDistributionType().equals(DistributionType.ORDINAL))) {
								this.settings.setInterceptUse(true);
								status = ModelSelectStatus.VARIABLE_SELECTION_SCORE_PRE;
								break;
							}

							this.variableSelect = new VariableSelectionProcess(this.settings, this.designMatrix, this.varList, this.totalFreq,
									(this.targetDistCount == null ? null : this.targetDistCount.getDistCounts()));
							this.variableSelect.setMaxeffect(this.settings.getVarSelectSettings().getVarSelectMaxEffect());
							this.variableSelect.setMaxStep(this.settings.getVarSelectSettings().getVarSelectMaxStep());
							this.variableSelect.setPin(this.settings.getVarSelectSettings().getFStatCritIn());
							this.variableSelect.setPout(this.settings.getVarSelectSettings().getFStatCritOut());
							// A failed initialisation stops the run with the effects unchanged.
							if (!this.variableSelect.init()) {
								if (log.isEnabledFor(Level.DEBUG)) {
									log.debug("#InnerLog exit because variable select init fail");
								}
								status = ModelSelectStatus.FINISH;
								break;
							}

							status = ModelSelectStatus.VARIABLE_SELECTION;
						} else {
							status = ModelSelectStatus.VARIABLE_SELECTION;
						}

					} else if ((this.modelType.equals(GLEModelType.DISTLINKFUNC_SELECTION))
							|| (this.modelType.equals(GLEModelType.AUTO_DISTLINKFUNC_SELECTION))) {

						// Classifies a continuous target by storage and sign. Any negative value
						// gives RealOrIntegerWithNegative. Otherwise any zero gives the WithZeros
						// variant for the storage type, and a strictly positive target gives
						// PositiveReal or PositiveInteger. Non-continuous targets leave the value
						// null.
						int negativeCount = mrResult.getNegativeCount();
						int zeroCount = mrResult.getZeroCount();
						MeasureLevel measureLevel = varList.getTarget().getMeasureLevel();
						StorageWithRange storageWithRange = null;

						if (measureLevel.equals(MeasureLevel.Continuous)) {
							VariableStorage storage = varList.getTarget().getStorage();

							if (storage == VariableStorage.Real) {
								if (negativeCount > 0) {
									storageWithRange = StorageWithRange.RealOrIntegerWithNegative;
								} else {
									if (zeroCount > 0) {
										storageWithRange = StorageWithRange.PositiveRealWithZeros;
									} else {
										storageWithRange = StorageWithRange.PositiveReal;
									}
								}
							} else if (storage == VariableStorage.Integer) {
								if (negativeCount > 0) {
									storageWithRange = StorageWithRange.RealOrIntegerWithNegative;
								} else {
									if (zeroCount > 0) {
										storageWithRange = StorageWithRange.PositiveIntegerWithZeros;
									} else {
										storageWithRange = StorageWithRange.PositiveInteger;
									}
								}
							}
						}

						int numOfCats = 1;
						if ((measureLevel.equals(MeasureLevel.Nominal)) || (measureLevel.equals(MeasureLevel.Ordinal))
								|| (measureLevel.equals(MeasureLevel.Flag))) {
							numOfCats = varList.getTarget().getEncoder().getNumOfCategories();
						}

						// Generation depends on the target's measure level, storage class and
						// category count, and on whether auto lambda mode is set.
						DistLinkFuncGenerateUtils distLinkGen = new DistLinkFuncGenerateUtils(settings, isADMMAutoLambda);

						this.distLinkFuncComb = distLinkGen.generateDistLinkFuncList(measureLevel,
								storageWithRange, numOfCats);

						// The first build starts from every user effect in the order given in
						// settings.
						this.optimEffects = new ArrayList<ModelEffect>();
						for (ModelEffect me : this.settings.getModelEffects()) {
							this.optimEffects.add(me);
						}

						// This overload also keeps the Tweedie helper from this preparation
						// result, which generateMapSharedData reads for ADMM jobs.
						createDesignMatrix(mrResult);				

						int numOfParams = designMatrix.getNFixedParameters();
						if (measureLevel.equals(MeasureLevel.Nominal)) {
							numOfParams *= (numOfCats - 1);
						} else if (measureLevel.equals(MeasureLevel.Ordinal)) {
							if (settings.isIntercept()) {
								numOfParams--;
							}
							numOfParams += numOfCats - 1;
						}

						isLargeP = (numOfParams >= settings.getADMMSettings().getLargePThreshold());
						
						// With large P, plain distribution and link selection applies the first
						// candidate to settings. It finishes at once when that is the only
						// candidate, and otherwise hands all candidates to the ADMM distribution
						// and link job.
						if (modelType.equals(GLEModelType.DISTLINKFUNC_SELECTION)) {
							if (isLargeP) {
								
								DistLinkFuncComb distLink = this.distLinkFuncComb.get(0);
								
								settings.setDistributionType(distLink.getDistributionType());
								settings.setDistParam(distLink.getDistParam());
								settings.setLinkFunctionType(distLink.getLinkFunctionType());
								settings.setLinkParam(distLink.getLinkParam());
								settings.setScaleParaEstType(distLink.getScaleParaEstType());
								settings.setScaleParaFixedValue(distLink.getFixedScaleParam());
								settings.setNegBinomAncParaEst(distLink.getNegBinomAncParaEst());
								if (distLink.getDistributionType().equals(DistributionType.ORDINAL)) {
									this.settings.setInterceptUse(false);
								}

								if (this.distLinkFuncComb.size() == 1) {
									this.updateDistLinkFunc = true;
									status = ModelSelectStatus.FINISH;
									break;
								} else {
									jobType = MapReduceJob.ADMM_DISTLINK_SELECTION;
									return;
								}							
							} else {
								// All three effect lists start as copies of the user effects, and
								// the first candidate is the provisional optimum. With several
								// candidates the build runs as a distributed selection job. With
								// one candidate the loop goes straight on to
								// MODELSELECTION_INITBUILD locally.
								this.lastEffects = cloneEffects(this.optimEffects);
								this.newEffects = cloneEffects(this.optimEffects);
								this.mainEffects = cloneEffects(this.optimEffects);
								this.optimDistLinkFunc = this.distLinkFuncComb.get(0);

								this.status = ModelSelectStatus.MODELSELECTION_INITBUILD;
								if (log.isDebugEnabled()) {
									if (log.isEnabledFor(Level.DEBUG)) {
										log.debug("#InnerLog Initial candidate combination of distribution and link function:(dist distParam link linkParam), step (1)");
									}
									for (DistLinkFuncComb distLink : this.distLinkFuncComb) {
										if (log.isEnabledFor(Level.DEBUG)) {
											log.debug("#InnerLog " + distLink.getDistributionType() + " " + distLink.getDistParam() + " " + distLink.getLinkFunctionType() + " "
															+ distLink.getLinkParam());
										}
									}
									if (log.isEnabledFor(Level.DEBUG)) {
										log.debug("#InnerLog Initial effect set:");
									}
									for (ModelEffect me : this.optimEffects) {
										if (log.isEnabledFor(Level.DEBUG)) {
											log.debug("#InnerLog effect:" + logModelEffect(me));
										}
									}
								}
		
								if (this.distLinkFuncComb.size() > 1) {
									jobType = MapReduceJob.MODELSELECTION_SELECTION;
		
									return;
								}
							}
						} else if (modelType.equals(GLEModelType.AUTO_DISTLINKFUNC_SELECTION)) {
							
							// Penalised auto selection hands everything to the ADMM auto job.
							// Without user penalties it first builds the lambda grid. With user
							// penalties it fixes the first candidate, and starting values are not
							// recomputed.
							VariableSelectionMethod method = this.settings.getADMMSettings().getVariableSelectionMethod();
							if (!method.equals(VariableSelectionMethod.FORWARD_STEPWISE)) {
								if (!settings.getADMMSettings().getUserSpecPenaltyParams()) {
									generateLambdaList();	
								} else {									
									DistLinkFuncComb distLink = this.distLinkFuncComb.get(0);
									
									settings.setDistributionType(distLink.getDistributionType());
									settings.setDistParam(distLink.getDistParam());
									settings.setLinkFunctionType(distLink.getLinkFunctionType());
									settings.setLinkParam(distLink.getLinkParam());
									settings.setScaleParaEstType(distLink.getScaleParaEstType());
									settings.setScaleParaFixedValue(distLink.getFixedScaleParam());
									settings.setNegBinomAncParaEst(distLink.getNegBinomAncParaEst());
									if (distLink.getDistributionType().equals(DistributionType.ORDINAL)) {
										this.settings.setInterceptUse(false);
									}		
									
									isNeedComputeinitValues = false;
								}
								jobType = MapReduceJob.ADMM_AUTO_SELECTION;
								return;
							} else {
								
								// Stepwise auto with large P is switched to LASSO, both in
								// settings and in the parameters. Without user penalties the
								// candidates are regenerated in auto lambda mode, matching the
								// mode set at the start of preparation.
								if (isLargeP) {
									messageServ.sendWarningMessage( Messages.SETTING_FORWARDSTEPWISE_TO_LASSO, 
											new Object[]{Integer.valueOf(settings.getADMMSettings().getLargePThreshold())});
									this.parameters.setParameter(new Parameter("variableSelectionMethod", new StringParamValue("LASSO")));
									settings.getADMMSettings().setVariableSelectionMethod(VariableSelectionMethod.LASSO);
									generateLambdaList();
									if (!settings.getADMMSettings().getUserSpecPenaltyParams()) {
										isADMMAutoLambda = true;
										DistLinkFuncGenerateUtils distLinkGen1 = new DistLinkFuncGenerateUtils(settings, isADMMAutoLambda);

										this.distLinkFuncComb = distLinkGen1.generateDistLinkFuncList(measureLevel,
												storageWithRange, numOfCats);	
									}
									
									jobType = MapReduceJob.ADMM_AUTO_SELECTION;
									return;
								}
								
								// Stepwise auto with small P follows the same build, Wald and loop
								// path as plain selection, but with INIT_CHECK it later continues
								// past the first build.
								this.lastEffects = cloneEffects(this.optimEffects);
								this.newEffects = cloneEffects(this.optimEffects);
								this.mainEffects = cloneEffects(this.optimEffects);
								this.optimDistLinkFunc = this.distLinkFuncComb.get(0);

								this.status = ModelSelectStatus.MODELSELECTION_INITBUILD;
								if (log.isDebugEnabled()) {
									if (log.isEnabledFor(Level.DEBUG)) {
										log.debug("#InnerLog Initial candidate combination of distribution and link function:(dist distParam link linkParam), step (1)");
									}
									for (DistLinkFuncComb distLink : this.distLinkFuncComb) {
										if (log.isEnabledFor(Level.DEBUG)) {
											log.debug("#InnerLog " + distLink.getDistributionType() + " " + distLink.getDistParam() + " " + distLink.getLinkFunctionType() + " "
															+ distLink.getLinkParam());
										}
									}
									if (log.isEnabledFor(Level.DEBUG)) {
										log.debug("#InnerLog Initial effect set:");
									}
									for (ModelEffect me : this.optimEffects) {
										if (log.isEnabledFor(Level.DEBUG)) {
											log.debug("#InnerLog effect:" + logModelEffect(me));
										}
									}
								}
		
								if (this.distLinkFuncComb.size() > 1) {
									jobType = MapReduceJob.MODELSELECTION_SELECTION;
		
									return;
								}
							}
						}

					}
					// Breaking here returns to the while loop, which dispatches on the status set
					// above.
					break;
				}
				case VARIABLE_SELECTION: {

					// With two-way detection on a pure main effect model, the variable selection
					// setting is switched off before selection proceeds.
					if ((this.settings.isDetectTwoWayInteraction())
							&& (this.settings.isAllMainModelEffect())) {
						this.settings.getVarSelectSettings().setUseVariableSelection(false);
					}

					if (this.settings.getADMMSettings().getVariableSelectionMethod()
							.equals(VariableSelectionMethod.FORWARD_STEPWISE)) {
						
						// Stepwise cannot run for large P. The method becomes LASSO. With user
						// penalties the run ends here. Otherwise a lambda grid is built: a single
						// lambda ends the run with that value, and a longer grid asks for a warm
						// or a plain lambda selection job.
						if (isLargeP) {
							messageServ.sendWarningMessage(
									Messages.SETTING_FORWARDSTEPWISE_TO_LASSO,
									new Object[]{Integer.valueOf(settings.getADMMSettings().getLargePThreshold())});
							this.parameters.setParameter(new Parameter("variableSelectionMethod", new StringParamValue("LASSO")));
							settings.getADMMSettings().setVariableSelectionMethod(VariableSelectionMethod.LASSO);
							if (settings.getADMMSettings().getUserSpecPenaltyParams()) {
								status = ModelSelectStatus.FINISH;
								finish = true;
							} else {
								generateLambdaList();
								VariableSelectionMethod varSelectMethod = settings.getADMMSettings().getVariableSelectionMethod();
								// A single-value list comes from generateLambdaList when the
								// largest useful lambda is at most exp(-10). A missing value
								// leaves the lambda unchanged.
								if (varSelectMethod.equals(VariableSelectionMethod.LASSO) && this.lambdaList.length == 1) {
									if (!MissingValue.isMissing(this.lambdaList[0])) {
										settings.getADMMSettings().setPenaltyParamLambda(lambdaList[0]);
										this.parameters.setParameter(Parameter.makeRealParam("lambda", lambdaList[0]));
									}
									status = ModelSelectStatus.FINISH;
									finish = true;
								} else {
									if (settings.getADMMSettings().getLambdaWarmSelection())
										jobType = MapReduceJob.ADMM_LAMBDA_WARM_SELECTION;
									else
										jobType = MapReduceJob.ADMM_LAMBDA_SELECTION;
								}								
							}
							return;
						}


						// Each pass over the records performs one stepwise step. Because the
						// status stays VARIABLE_SELECTION, the loop repeats this stage until the
						// process reports a stop.
						VariableSelectionMRResult mrResult = new VariableSelectionMRResult(this.settings,
								this.varList, this.variableSelect.getShareData(), false);

						mrResult.processRecordChannel(this.recordChannel);

						this.variableSelect.runStep(mrResult);

						// On stop the settings take the selected effects. A warning is sent if the
						// effect or step limit ended the search, and the step history is recorded.
						if (this.variableSelect.isStop()) {
							this.settings.getModelEffects().clear();
							this.settings.setModelEffects(cloneEffects((ArrayList) this.variableSelect.getOutModelEffects()));
							if (this.variableSelect.getStopReason() == VariableSelectionProcess.STOPREASON.MAXEFFECT_REACHED) {
								messageServ.sendWarningMessage(
										Messages.VarSelectMaxEffect,
										new Object[] { Integer.valueOf(this.variableSelect.getMaxeffect()) });
							} else if (this.variableSelect.getStopReason() == VariableSelectionProcess.STOPREASON.MAXSTEP_REACHED) {
								messageServ.sendWarningMessage(
										Messages.VarSelectMaxStep,
										new Object[] { Integer.valueOf(this.variableSelect.getMaxStep()) });
							}

							history.AddHistory(this.variableSelect.getModelHistory());

							status = ModelSelectStatus.FINISH;
						} else
							status = ModelSelectStatus.VARIABLE_SELECTION;
					} else {
						
						// Penalised methods without user penalties need lambda selection, unless
						// the grid has a single point. With user penalties nothing is selected
						// locally.
						if (!settings.getADMMSettings().getUserSpecPenaltyParams()) {
							generateLambdaList();
							VariableSelectionMethod varSelectMethod = settings.getADMMSettings().getVariableSelectionMethod();
							if (varSelectMethod.equals(VariableSelectionMethod.LASSO) && this.lambdaList.length == 1) {
								if (!MissingValue.isMissing(this.lambdaList[0])) {
									settings.getADMMSettings().setPenaltyParamLambda(lambdaList[0]);
									this.parameters.setParameter(Parameter.makeRealParam("lambda", lambdaList[0]));
								}
								status = ModelSelectStatus.FINISH;
								finish = true;
							} else {
								if (settings.getADMMSettings().getLambdaWarmSelection())
									jobType = MapReduceJob.ADMM_LAMBDA_WARM_SELECTION;
								else
									jobType = MapReduceJob.ADMM_LAMBDA_SELECTION;
							}
							return;
						} else {
							status = ModelSelectStatus.FINISH;
						}
						
					}

					break;
				}
				// Runs the preparation pass again with the intercept on, so the design matrix for
				// the score stage includes it.
				case VARIABLE_SELECTION_SCORE_PRE: {
					ModelSelectPreMRResult mrResult = new ModelSelectPreMRResult(this.settings, this.varList);
					mrResult.processRecordChannel(this.recordChannel);

					this.settings.setInterceptUse(true);
					this.designMatrix = createDesignMatrix(mrResult.getFindAllParams().getTables());
					this.status = ModelSelectStatus.VARIABLE_SELECTION_SCORE;
					tweedieHelper = mrResult.getTweedieHelper();
					break;
				}
				case VARIABLE_SELECTION_SCORE: {

					VariableSelectSharedData shareData = new VariableSelectSharedData();

					// The fifth argument is normally the scale estimation type. For negative
					// binomial it is replaced by the ancillary estimation type, which plays that
					// role for the distribution.
					DistLinkFuncComb distLinkComb = new DistLinkFuncComb(
							this.settings.getDistributionType(),
							this.settings.getLinkFunctionType(),
							this.settings.getDistParam(),
							this.settings.getLinkParam(),
							this.settings.getScaleParaEstType(),
							this.settings.getScaleParaFixedValue(),
							this.settings.getNegBinomAncParaEst());

					if (settings.getDistributionType() == DistributionType.NEG_BINOMIAL) {
						distLinkComb = new DistLinkFuncComb(this.settings.getDistributionType(),
								this.settings.getLinkFunctionType(),
								this.settings.getDistParam(),
								this.settings.getLinkParam(),
								this.settings.getNegBinomAncParaEst(),
								this.settings.getScaleParaFixedValue(),
								this.settings.getNegBinomAncParaEst());

					}

					// The pass with an intercept yields the indices of the start effects. Negative
					// entries are dropped later by indexToModelEffect.
					shareData.setNoInterceptPrepShareData(this.settings,
							this.designMatrix, this.totalFreq,
							this.targetDistCount == null ? null : this.targetDistCount.getDistCounts(), distLinkComb, this.settings.getModelEffects());

					VariableSelectionMRResult mrResult = new VariableSelectionMRResult(
							this.settings, this.varList, shareData,
							false);

					mrResult.processRecordChannel(this.recordChannel);

					// The intercept is switched off again and the design matrix is rebuilt from
					// the tables saved in preparation. Stepwise selection then runs without an
					// intercept but starts from the effects chosen with one.
					this.settings.setInterceptUse(false);

					this.designMatrix = createDesignMatrix(this.tables);

					this.variableSelect = new VariableSelectionProcess(this.settings, this.designMatrix, this.varList, this.totalFreq,
							(this.targetDistCount == null ? null : this.targetDistCount.getDistCounts()));

					this.variableSelect.setMaxeffect(this.settings.getVarSelectSettings().getVarSelectMaxEffect());
					this.variableSelect.setMaxStep(this.settings.getVarSelectSettings().getVarSelectMaxStep());
					this.variableSelect.setPin(this.settings.getVarSelectSettings().getFStatCritIn());
					this.variableSelect.setPout(this.settings.getVarSelectSettings().getFStatCritOut());

					int[] startEffInd = mrResult.getNoInterceptPrepResult();
					this.variableSelect.SetStartEffects(indexToModelEffect(startEffInd));

					if (!this.variableSelect.init()) {
						if (log.isEnabledFor(Level.DEBUG)) {
							log.debug("#InnerLog exit because variable select init fail");
						}
						this.status = ModelSelectStatus.FINISH;
						break;
					}

					this.status = ModelSelectStatus.VARIABLE_SELECTION;

					break;
				}
				// Builds every candidate combination with the current effects and picks the lowest
				// ASE. With local data the build runs here. After a distributed selection job the
				// build is taken from the finalizer result.
				case MODELSELECTION_INITBUILD: {

					if ((jobType.equals(MapReduceJob.MODELSELECTION_FETCHDATA_WITHOUTSAMPLE)) || (jobType.equals(MapReduceJob.MODELSELECTION_SAMPLE))) {
						// Maps each effect to its position in settings, or -1 when equals finds no
						// match.
						int[] newModelEffects = new int[this.newEffects.size()];
						for (i = 0; i < this.newEffects.size(); i++) {
							newModelEffects[i] = indexOfEffects((ArrayList) this.settings.getModelEffects(), this.newEffects.get(i));
						}

						DistLinkFuncSharedData shareData = new DistLinkFuncSharedData(newModelEffects, totalFreq, targetDistCount, optimDistLinkFunc);

						distLinkMRResult = new DistLinkFuncMRResult(this.settings, new DistLinkFuncList(this.distLinkFuncComb), this.varList, shareData);
						distLinkMRResult.processRecordChannel(this.recordChannel);
					} else if (jobType.equals(MapReduceJob.MODELSELECTION_SELECTION)) {
						distLinkMRResult = ((DistLinkFuncMRResult) finalizerResult);
					}

					if (log.isEnabledFor(Level.DEBUG)) {
						log.debug("#InnerLog Top three model and ase, step (3):");
					}
					// Copies the ranked top combinations into threeDistLink. Every later loop
					// rebuild chooses among these, and entry 0 is taken as the best.
					for (DistLinkFuncModelInfo e : distLinkMRResult.getBestModelComb().getAll()) {
						this.threeDistLink.add(new DistLinkFuncComb(e.getDistLinkFuncComb().getDistributionType(), e.getDistLinkFuncComb()
								.getLinkFunctionType(), e.getDistLinkFuncComb().getDistParam(), e.getDistLinkFuncComb().getLinkParam(), e.getDistLinkFuncComb().getScaleParaEstType(), e
								.getDistLinkFuncComb().getFixedScaleParam(), e.getDistLinkFuncComb().getNegBinomAncParaEst()));

						if (log.isDebugEnabled()) {
							if (log.isEnabledFor(Level.DEBUG)) {
								log.debug("#InnerLog " + e.getDistLinkFuncComb().getDistributionType() + " " + e.getDistLinkFuncComb().getDistParam() + " "
										+ e.getDistLinkFuncComb().getLinkFunctionType() + " " + e.getDistLinkFuncComb().getLinkParam() + " " + e.getASE());
							}
						}
					}

					this.bestModel = distLinkMRResult.getBestModelComb().getAll().get(0);
					if (log.isDebugEnabled()) {
						if (log.isEnabledFor(Level.DEBUG)) {
							log.debug("#InnerLog the initial best model:");
						}
						if (log.isEnabledFor(Level.DEBUG)) {
							log.debug("#InnerLog " + bestModel.getDistLinkFuncComb().getDistributionType() + " " + bestModel.getDistLinkFuncComb().getDistParam() + " "
									+ bestModel.getDistLinkFuncComb().getLinkFunctionType() + " " + bestModel.getDistLinkFuncComb().getLinkParam() + " " + bestModel.getASE());
						}
					}
					// The winner becomes the optimum, and settings are switched to its
					// distribution, link and scale so that later passes build under it.
					this.designMatrix = distLinkMRResult.getDesignMatrix();
					this.optimDistLinkFunc = this.bestModel.getDistLinkFuncComb();
					this.optimBeta = this.bestModel.getBeta();
					this.optimGrad = this.bestModel.getGradient();
					this.optimHess = this.bestModel.getHessian();

					this.settings.setDistributionType(this.optimDistLinkFunc.getDistributionType());
					this.settings.setDistParam(this.optimDistLinkFunc.getDistParam());
					this.settings.setLinkFunctionType(this.optimDistLinkFunc.getLinkFunctionType());
					this.settings.setLinkParam(this.optimDistLinkFunc.getLinkParam());
					this.settings.setScaleParaEstType(this.optimDistLinkFunc.getScaleParaEstType());
					this.settings.setScaleParaFixedValue(this.optimDistLinkFunc.getFixedScaleParam());
					this.settings.setNegBinomAncParaEst(this.optimDistLinkFunc.getNegBinomAncParaEst());

					// An ordinal distribution never uses an intercept in these models.
					if (this.optimDistLinkFunc.getDistributionType().equals(DistributionType.ORDINAL)) {
						this.settings.setInterceptUse(false);
					}

					// Two design matrices are built separately from the same factor tables of the
					// build: one tracks the optimum, and one keeps the initial layout for loop
					// variable selection.
					this.optimDesignMatrix = createDesignMatrix(distLinkMRResult.getDesignMatrix().getFactorTables());

					this.initDesignMatrix = createDesignMatrix(distLinkMRResult.getDesignMatrix().getFactorTables());
					this.updateDistLinkFunc = true;
					this.optimASE = this.bestModel.getASE();

					// Auto selection narrows the candidates to the winner, records the top list
					// and goes on to the Wald stage. lastASE and newASE both start at the initial
					// ASE, so the first loop check has a baseline.
					if (modelType.equals(GLEModelType.AUTO_DISTLINKFUNC_SELECTION)) {
						this.distLinkFuncComb.clear();
						this.distLinkFuncComb.add(this.optimDistLinkFunc);

						this.lastDistLinkFunc = this.optimDistLinkFunc.clone();
						this.newDistLinkFunc = this.optimDistLinkFunc.clone();
						this.newASE = this.bestModel.getASE();

						this.lastASE = this.bestModel.getASE();
						this.checkCondition = CheckStatus.INIT_CHECK;
						this.status = ModelSelectStatus.MODELSELECTION_WALD;

						DistLinkSelHistory hist = new DistLinkSelHistory();
						hist.setEffects(cloneEffects((ArrayList) this.settings.getModelEffects()));
						ArrayList<DistLinkSelHistoryItem> distLinkList = new ArrayList<DistLinkSelHistoryItem>();
						for (DistLinkFuncModelInfo e : distLinkMRResult.getBestModelComb().getAll()) {
							distLinkList.add(new DistLinkSelHistoryItem(e.getDistLinkFuncComb(), e.getASE()));
						}
						hist.setHistory(distLinkList);
						this.history.AddHistory(hist);

					} else {
						DistLinkSelHistory hist = new DistLinkSelHistory();
						hist.setEffects(cloneEffects((ArrayList) this.settings.getModelEffects()));
						ArrayList<DistLinkSelHistoryItem> distLinkList = new ArrayList<DistLinkSelHistoryItem>();
						for (DistLinkHistoryInf e : distLinkMRResult.getHistInfo()) {
							distLinkList.add(new DistLinkSelHistoryItem(e.getDistLinkFuncComb(), e.getASE()));
						}
						hist.setHistory(distLinkList);

						this.history.AddHistory(hist);

						this.status = ModelSelectStatus.FINISH;
					}
					break;
				}
				case MODELSELECTION_WALD: {
					// Maps the optimum effects to their positions in settings, because the worker
					// test expects positions.
					int[] optimModelEffects = new int[this.optimEffects.size()];
					for (i = 0; i < this.optimEffects.size(); i++) {
						optimModelEffects[i] = indexOfEffects((ArrayList) this.settings.getModelEffects(), this.optimEffects.get(i));
					}

					VariableSelectSharedData shareData = new VariableSelectSharedData();

					int[] tempWaldInd = optimModelEffects;

					// With an intercept, the coefficient indices move up by one and 0 is the
					// intercept. For example, effects at positions 2 and 5 become 0, 3, 6.
					if (this.settings.isIntercept()) {
						tempWaldInd = new int[optimModelEffects.length + 1];
						tempWaldInd[0] = 0;
						for (i = 1; i < tempWaldInd.length; i++) {
							tempWaldInd[i] = (optimModelEffects[(i - 1)] + 1);
						}

					}

					shareData.SetWaldShareData(this.settings, this.optimDesignMatrix,
							this.optimDesignMatrix, tempWaldInd,
							this.optimBeta, this.optimHess, null,
							this.optimEffects);

					VariableSelectionMRResult mrResult = new VariableSelectionMRResult(this.settings, this.varList, shareData, true);

					mrResult.processRecordChannel(this.recordChannel);

					List<Tuple2<Integer, Double>> waldStats = mrResult.getStatsResult();

					// Shifts the returned indices back to positions in settings. The intercept
					// comes back as -1, which divideEffects skips.
					if (this.settings.isIntercept()) {
						for (Tuple2<Integer, Double> tuple : waldStats) {
							tuple.first -= 1;
						}
					}

					// In the enhancement stage, the top effects by ascending Wald value are paired
					// into interactions and squared terms, the preparation pass is rerun, and the
					// score test follows.
					if (this.enhance) {
						if (log.isDebugEnabled()) {
							if (log.isEnabledFor(Level.DEBUG)) {
								log.debug("#InnerLog Enhancement stage (1) wald stats:");
							}
							for (Tuple2<Integer, Double> e : waldStats) {
								if (log.isEnabledFor(Level.DEBUG)) {
									log.debug("#InnerLog effect:"
											+ logModelEffect(this.settings.getModelEffects().get(e.first)) + " wald:" + e.second);
								}
							}
						}

						int[] SelectedEffects = sortSelectEffects(waldStats);
						if (log.isDebugEnabled()) {
							if (log.isEnabledFor(Level.DEBUG)) {
								log.debug("#InnerLog Enhancement stage (2) sort and select:");
							}
							for (int e : SelectedEffects) {
								if (log.isEnabledFor(Level.DEBUG)) {
									log.debug("#InnerLog effect:"
											+ logModelEffect(this.settings.getModelEffects().get(e)));
								}
							}
						}

						prepareForScore(SelectedEffects);
						if (log.isDebugEnabled()) {
							if (log.isEnabledFor(Level.DEBUG)) {
								log.debug("#InnerLog after two-way interaction effects:");
							}
							for (ModelEffect e : this.settings.getModelEffects()) {
								if (log.isEnabledFor(Level.DEBUG)) {
									log.debug("#InnerLog effect:" + logModelEffect(e));
								}
							}
						}
						this.status = ModelSelectStatus.MODELSELECTION_MODELPREPARE;
					} else {
						// Outside enhancement, effects are split by Wald value into e1, which is
						// kept, and e2, which is retested by stepwise selection.
						divideEffects(waldStats);
						if (log.isDebugEnabled()) {
							if (log.isEnabledFor(Level.DEBUG)) {
								log.debug("#InnerLog Wald statistics two group E1 and E2, step(4):");
							}
							String E1 = "E1:";
							for (ModelEffect e : this.e1) {
								if (e.isCovariateEffect()) {
									E1 = E1 + this.varList.getVar(e.getCovariates().get(0).intValue()).getName() + " ";
								} else {
									E1 = E1 + this.varList.getVar(e.getFactors().get(0).intValue()).getName() + " ";
								}
							}
							if (log.isEnabledFor(Level.DEBUG)) {
								log.debug("#InnerLog " + E1);
							}
							String E2 = "E2:";
							for (ModelEffect e : this.e2) {
								if (e.isCovariateEffect()) {
									E2 = E2 + this.varList.getVar(e.getCovariates().get(0).intValue()).getName() + " ";
								} else {
									E2 = E2 + this.varList.getVar(e.getFactors().get(0).intValue()).getName() + " ";
								}
							}
							if (this.e2.size() == 0) {
								if (log.isEnabledFor(Level.DEBUG)) {
									log.debug("#InnerLog e2 is null, so don't do variable selection.");
								}
							} else if (log.isEnabledFor(Level.DEBUG)) {
								log.debug("#InnerLog " + E2);
							}
						}
						// With no candidates to retest, the ASE stage reruns with lastEffects.
						if (this.e2.size() == 0) {
							this.newEffects = cloneEffects(this.lastEffects);
							this.settings.setModelEffects(cloneEffects(this.newEffects));
							this.status = ModelSelectStatus.MODELSELECTION_ASE;

							break;
						}

						// Stepwise selection starts from the kept effects and may add candidates.
						// The design matrix comes from the latest build.
						this.variableSelect = new VariableSelectionProcess(this.settings, this.designMatrix, this.varList, this.totalFreq,
								(this.targetDistCount == null ? null : this.targetDistCount.getDistCounts()));

						this.variableSelect.SetStartEffects(this.e1);
						this.variableSelect.SetCandidateEffects(this.e2);
						if (!this.variableSelect.init()) {
							if (log.isEnabledFor(Level.DEBUG)) {
								log.debug("#InnerLog exit because variable select init fail");
							}
							this.status = ModelSelectStatus.FINISH;
							break;
						}

						this.status = ModelSelectStatus.MODELSELECTION_VARIABLE_SELECTION;
					}

					break;
				}
				// The preparation pass must be rerun because prepareForScore appended effects, and
				// their factor tables do not yet exist.
				case MODELSELECTION_MODELPREPARE: {
					ModelSelectPreForEnhanceMRResult mrResult3 = new ModelSelectPreForEnhanceMRResult(
							this.settings, this.varList, true, this.totalFreq, this.targetDistCount);
					mrResult3.processRecordChannel(this.recordChannel);

					this.designMatrix = createDesignMatrix(mrResult3.getFindAllParams().getTables());
					this.status = ModelSelectStatus.MODELSELECTION_SCORE;
					break;
				}
				// Refits newEffects on the candidates, which by now are narrowed to the optimum,
				// and records the resulting ASE in the history.
				case MODELSELECTION_ASE: {
					int[] newModelEffects = new int[this.newEffects.size()];
					for (i = 0; i < this.newEffects.size(); i++) {
						newModelEffects[i] = indexOfEffects((ArrayList) this.settings.getModelEffects(), this.newEffects.get(i));
					}

					DistLinkFuncSharedData shareData2 = new DistLinkFuncSharedData(newModelEffects, this.totalFreq, this.targetDistCount, this.optimDistLinkFunc);

					DistLinkFuncMRResult mrResult2 = new DistLinkFuncMRResult(this.settings, new DistLinkFuncList(this.distLinkFuncComb), this.varList, shareData2);

					mrResult2.processRecordChannel(this.recordChannel);

					this.bestModel = mrResult2.getBestModelComb().getAll().get(0);
					this.newASE = this.bestModel.getASE();
					this.designMatrix = mrResult2.getDesignMatrix();
					if (log.isEnabledFor(Level.DEBUG)) {
						log.debug("#InnerLog calculate ase,step(6),(13),enhance(7):" + this.newASE);
					}
					DistLinkSelHistory hist = new DistLinkSelHistory();
					hist.setEffects(cloneEffects(this.newEffects));
					ArrayList<DistLinkSelHistoryItem> distLinkList = new ArrayList<DistLinkSelHistoryItem>();
					distLinkList.add(new DistLinkSelHistoryItem(this.newDistLinkFunc, this.newASE));
					hist.setHistory(distLinkList);
					this.history.AddHistory(hist);

					// Only a strictly lower ASE replaces the optimum estimates, effects, design
					// matrix and combination.
					if (this.newASE < this.optimASE) {
						this.optimASE = this.newASE;
						this.optimBeta = this.bestModel.getBeta();
						this.optimGrad = this.bestModel.getGradient();
						this.optimHess = this.bestModel.getHessian();
						this.optimEffects = cloneEffects(this.newEffects);

						this.optimDesignMatrix = createDesignMatrix(mrResult2.getDesignMatrix().getFactorTables());
						if (this.newDistLinkFunc != null) {
							this.optimDistLinkFunc = this.newDistLinkFunc.clone();
						}
						if (log.isDebugEnabled()) {
							if (log.isEnabledFor(Level.DEBUG)) {
								log.debug("#InnerLog e less than e_best, best model is, step(7),(14), enhance(8):");
							}
							if (log.isEnabledFor(Level.DEBUG)) {
								log.debug("#InnerLog " + bestModel.getDistLinkFuncComb().getDistributionType() + " " + bestModel.getDistLinkFuncComb().getDistParam()
										+ " " + bestModel.getDistLinkFuncComb().getLinkFunctionType() + " " + bestModel.getDistLinkFuncComb().getLinkParam());
							}
							if (log.isEnabledFor(Level.DEBUG)) {
								log.debug("#InnerLog " + bestModel.getASE());
							}
							if (log.isEnabledFor(Level.DEBUG)) {
								log.debug("#InnerLog best effects:");
							}
							for (ModelEffect e : this.optimEffects) {
								if (log.isEnabledFor(Level.DEBUG)) {
									log.debug("#InnerLog effect:" + logModelEffect(e));
								}
							}
						}

					}

					// Asks the stopping rule chosen earlier what comes next. On FINISH the optimum
					// is written back to settings, so the final model is the best seen and not the
					// last one tried.
					this.status = checkAfterASE(this.checkCondition);

					if (this.status.equals(ModelSelectStatus.FINISH)) {
						this.settings.setModelEffects(cloneEffects(this.optimEffects));
						this.settings.setDistributionType(this.optimDistLinkFunc.getDistributionType());
						this.settings.setDistParam(this.optimDistLinkFunc.getDistParam());
						this.settings.setLinkFunctionType(this.optimDistLinkFunc.getLinkFunctionType());
						this.settings.setLinkParam(this.optimDistLinkFunc.getLinkParam());
						this.settings.setScaleParaEstType(this.optimDistLinkFunc.getScaleParaEstType());
						this.settings.setScaleParaFixedValue(this.optimDistLinkFunc.getFixedScaleParam());
						this.settings.setNegBinomAncParaEst(this.optimDistLinkFunc.getNegBinomAncParaEst());
					}
					break;
				}
				// Runs one stepwise step per pass. On stop, lastEffects takes the set being
				// replaced and settings take the selected effects before their ASE is measured.
				case MODELSELECTION_VARIABLE_SELECTION: {
					VariableSelectionMRResult mrResult = new VariableSelectionMRResult(this.settings, this.varList,
							this.variableSelect.getShareData(), true);

					mrResult.processRecordChannel(this.recordChannel);

					this.variableSelect.runStep(mrResult);

					if (this.variableSelect.isStop()) {
						history.AddHistory(this.variableSelect.getModelHistory());
						this.lastEffects = cloneEffects(this.newEffects);
						this.newEffects = ((ArrayList) this.variableSelect.getOutModelEffects());
						this.settings.setModelEffects(cloneEffects(this.newEffects));

						if (log.isDebugEnabled()) {
							if (log.isEnabledFor(Level.DEBUG)) {
								log.debug("#InnerLog variable selection to obtain effects, step (5),(12),enhance(6):");
							}
							for (ModelEffect e : this.newEffects) {
								if (log.isEnabledFor(Level.DEBUG)) {
									log.debug("#InnerLog effect:" + logModelEffect(e));
								}
							}
						}
						this.status = ModelSelectStatus.MODELSELECTION_ASE;
					} else
						this.status = ModelSelectStatus.MODELSELECTION_VARIABLE_SELECTION;
					break;
				}
				case MODELSELECTION_SCORE: {
					HessianCompMethod hessCompMethod = this.settings.getOptSettings().getHessianMethod();
					// HYBRID is resolved from the best model's indicator: 1 gives Fisher scoring
					// and 2 gives Newton-Raphson. Any other value keeps HYBRID.
					if (hessCompMethod == HessianCompMethod.HYBRID) {
						if (bestModel.getAccumStatsIndicator() == 1)
							hessCompMethod = HessianCompMethod.FISHER_SCORING;
						else if (bestModel.getAccumStatsIndicator() == 2) {
							hessCompMethod = HessianCompMethod.NEWTON_RAPHSON;
						}

					}

					int[] optimModelEffects2 = new int[this.optimEffects.size()];
					for (i = 0; i < this.optimEffects.size(); i++) {
						optimModelEffects2[i] = indexOfEffects((ArrayList) this.settings.getModelEffects(), this.optimEffects.get(i));
					}

					VariableSelectSharedData shareData3 = new VariableSelectSharedData();

					int[] tempWaldInd2 = optimModelEffects2;

					// Uses the same intercept shift as the Wald stage. twoWayEffects is also
					// raised by one in place. For example, with 12 effects, entry 12 becomes 13.
					if (this.settings.isIntercept()) {
						tempWaldInd2 = new int[optimModelEffects2.length + 1];
						tempWaldInd2[0] = 0;
						for (i = 1; i < tempWaldInd2.length; i++) {
							tempWaldInd2[i] = (optimModelEffects2[(i - 1)] + 1);
						}

						for (i = 0; i < twoWayEffects.length; i++) {
							twoWayEffects[i] += 1;
						}

					}

					// The score test checks the appended interaction and squared effects against
					// the optimum fit, using its beta, gradient and Hessian, the estimated
					// dispersion and the counts.
					shareData3.SetScoreShareData(this.settings, this.designMatrix, tempWaldInd2,
							this.optimBeta,
							this.optimGrad, this.optimHess,
							this.twoWayEffects, hessCompMethod,
							this.bestModel.getEstPhiK(),
							this.settings.getModelEffects(), this.totalFreq, (this.targetDistCount == null ? null : this.targetDistCount.getDistCounts()));

					VariableSelectionMRResult mrResult = new VariableSelectionMRResult(this.settings, this.varList, shareData3, true);

					mrResult.processRecordChannel(this.recordChannel);

					List<Tuple2<Integer, Double>> scoreStats = mrResult.getStatsResult();

					if (log.isDebugEnabled()) {
						if (log.isEnabledFor(Level.DEBUG)) {
							log.debug("#InnerLog enhancement step 4, score statistics:");
						}
						for (Tuple2<Integer, Double> tuple2 : scoreStats) {
							if (log.isEnabledFor(Level.DEBUG)) {
								log.debug("#InnerLog effects score:"
										+ logModelEffect(this.settings.getModelEffects().get(this.settings.isIntercept() ? tuple2.first - 1
												: tuple2.first)) + " " + tuple2.second);
							}
						}

					}

					// The kept set is the optimum. The candidates are significant appended
					// effects, sorted and limited by the parameter budget in selectSortEffects.
					this.e1 = cloneEffects(this.optimEffects);
					this.e2 = selectSortEffects(scoreStats);

					if (log.isDebugEnabled()) {
						if (log.isEnabledFor(Level.DEBUG)) {
							log.debug("#InnerLog select and sort interaction effects, enhancement step 5:");
						}
						for (ModelEffect e : this.e2) {
							if (log.isEnabledFor(Level.DEBUG)) {
								log.debug("#InnerLog effcts:" + logModelEffect(e));
							}
						}

						if ((this.e2.size() == 0) && (log.isEnabledFor(Level.DEBUG))) {
							log.debug("#InnerLog e2 is null, so don't do variable selection.");
						}

					}

					// After this stage the next ASE check always finishes, so enhancement runs
					// only once.
					this.checkCondition = CheckStatus.FIANL;

					// With no significant interaction, the ASE stage reruns with the optimum
					// effects and then finishes.
					if (this.e2.size() == 0) {
						this.newEffects = cloneEffects(this.optimEffects);
						this.settings.setModelEffects(cloneEffects(this.newEffects));
						this.status = ModelSelectStatus.MODELSELECTION_ASE;
						break;
					}

					this.variableSelect = new VariableSelectionProcess(this.settings, this.designMatrix, this.varList,
							this.totalFreq, (this.targetDistCount == null ? null : this.targetDistCount.getDistCounts()));
					this.variableSelect.SetStartEffects(this.e1);
					this.variableSelect.SetCandidateEffects(this.e2);
					if (!this.variableSelect.init()) {
						if (log.isEnabledFor(Level.DEBUG)) {
							log.debug("#InnerLog exit because variable select init fail");
						}
						this.status = ModelSelectStatus.FINISH;
					} else {
						this.status = ModelSelectStatus.MODELSELECTION_VARIABLE_SELECTION;
					}
					break;
				}
				// A loop round rebuilds the current effects on the top combinations, adopts the
				// winner in settings, and updates the optimum if the ASE improves.
				case MODELSELECTION_LOOPBUILD: {
					int[] newModelEffects1 = new int[this.newEffects.size()];
					for (i = 0; i < this.newEffects.size(); i++) {
						newModelEffects1[i] = indexOfEffects((ArrayList) this.settings.getModelEffects(), this.newEffects.get(i));
					}

					DistLinkFuncSharedData shareData4 = new DistLinkFuncSharedData(newModelEffects1, this.totalFreq, this.targetDistCount, this.optimDistLinkFunc);

					DistLinkFuncMRResult mrResult1 = new DistLinkFuncMRResult(this.settings,
							new DistLinkFuncList(this.distLinkFuncComb), this.varList, shareData4);

					mrResult1.processRecordChannel(this.recordChannel);

					if (log.isDebugEnabled()) {
						if (log.isEnabledFor(Level.DEBUG)) {
							log.debug("#InnerLog Build model on three best combination, compute ase, step (9):");
						}
						for (DistLinkFuncModelInfo info : mrResult1.getBestModelComb().getAll()) {
							if (log.isEnabledFor(Level.DEBUG)) {
								log.debug("#InnerLog " + info.getDistLinkFuncComb().getDistributionType() + " " + info.getDistLinkFuncComb().getDistParam() + " "
										+ info.getDistLinkFuncComb().getLinkFunctionType() + " " + info.getDistLinkFuncComb().getLinkParam() + " " + info.getASE());
							}
						}
					}
					this.bestModel = mrResult1.getBestModelComb().getAll().get(0);
					if (log.isDebugEnabled()) {
						if (log.isEnabledFor(Level.DEBUG)) {
							log.debug("#InnerLog Optimal combination, step (10):");
						}
						if (log.isEnabledFor(Level.DEBUG)) {
							log.debug("#InnerLog " + bestModel.getDistLinkFuncComb().getDistributionType() + " " + bestModel.getDistLinkFuncComb().getDistParam() + " "
									+ bestModel.getDistLinkFuncComb().getLinkFunctionType() + " " + bestModel.getDistLinkFuncComb().getLinkParam() + " " + bestModel.getASE());
						}
					}

					this.newDistLinkFunc = this.bestModel.getDistLinkFuncComb();

					this.settings.setDistributionType(this.newDistLinkFunc.getDistributionType());
					this.settings.setDistParam(this.newDistLinkFunc.getDistParam());
					this.settings.setLinkFunctionType(this.newDistLinkFunc.getLinkFunctionType());
					this.settings.setLinkParam(this.newDistLinkFunc.getLinkParam());
					this.settings.setScaleParaEstType(this.newDistLinkFunc.getScaleParaEstType());
					this.settings.setScaleParaFixedValue(this.newDistLinkFunc.getFixedScaleParam());
					this.settings.setNegBinomAncParaEst(this.newDistLinkFunc.getNegBinomAncParaEst());
					this.updateDistLinkFunc = true;

					if (this.newDistLinkFunc.getDistributionType().equals(DistributionType.ORDINAL)) {
						this.settings.setInterceptUse(false);
					}

					this.newASE = this.bestModel.getASE();
					this.designMatrix = mrResult1.getDesignMatrix();
					DistLinkSelHistory hist1 = new DistLinkSelHistory();
					hist1.setEffects(cloneEffects(this.newEffects));
					ArrayList<DistLinkSelHistoryItem> distLinkList1 = new ArrayList<DistLinkSelHistoryItem>();
					for (DistLinkFuncModelInfo e : mrResult1.getBestModelComb().getAll()) {
						distLinkList1.add(new DistLinkSelHistoryItem(e.getDistLinkFuncComb(), e.getASE()));
					}
					hist1.setHistory(distLinkList1);
					this.history.AddHistory(hist1);
					if (this.newASE < this.optimASE) {
						this.optimASE = this.newASE;
						this.optimBeta = this.bestModel.getBeta();
						this.optimGrad = this.bestModel.getGradient();
						this.optimHess = this.bestModel.getHessian();
						this.optimEffects = cloneEffects(this.newEffects);
						if (this.newDistLinkFunc != null) {
							this.optimDistLinkFunc = this.newDistLinkFunc.clone();
						}
						this.optimDesignMatrix = createDesignMatrix(mrResult1.getDesignMatrix().getFactorTables());
						if (log.isDebugEnabled()) {
							if (log.isEnabledFor(Level.DEBUG)) {
								log.debug("#InnerLog e less than e_best, best model is, step(11):");
							}
							if (log.isEnabledFor(Level.DEBUG)) {
								log.debug("#InnerLog " + bestModel.getDistLinkFuncComb().getDistributionType() + " " + bestModel.getDistLinkFuncComb().getDistParam()
										+ " " + bestModel.getDistLinkFuncComb().getLinkFunctionType() + " " + bestModel.getDistLinkFuncComb().getLinkParam());
							}
							if (log.isEnabledFor(Level.DEBUG)) {
								log.debug("#InnerLog " + bestModel.getASE());
							}
							if (log.isEnabledFor(Level.DEBUG)) {
								log.debug("#InnerLog best effect:");
							}
							for (ModelEffect e : this.optimEffects) {
								if (log.isEnabledFor(Level.DEBUG)) {
									log.debug("#InnerLog effect:" + logModelEffect(e));
								}
							}
						}
					}
					// Only the optimum combination stays as a candidate for the ASE stage that
					// follows the variable selection.
					this.distLinkFuncComb.clear();
					this.distLinkFuncComb.add(this.optimDistLinkFunc);

					// The kept set is the current effects. The candidates are the original main
					// effects not currently in the model.
					createE1E2();

					this.checkCondition = CheckStatus.LOOP_CHECK;
					if (log.isDebugEnabled()) {
						if (log.isEnabledFor(Level.DEBUG)) {
							log.debug("#InnerLog Two group E1 and E2, step(12):");
						}
						String E1 = "E1:";
						for (ModelEffect e : this.e1) {
							if (e.isCovariateEffect()) {
								E1 = E1 + this.varList.getVar(e.getCovariates().get(0).intValue()).getName() + " ";
							} else {
								E1 = E1 + this.varList.getVar(e.getFactors().get(0).intValue()).getName() + " ";
							}
						}
						if (log.isEnabledFor(Level.DEBUG)) {
							log.debug("#InnerLog " + E1);
						}
						String E2 = "E2:";
						for (ModelEffect e : this.e2) {
							if (e.isCovariateEffect()) {
								E2 = E2 + this.varList.getVar(e.getCovariates().get(0).intValue()).getName() + " ";
							} else {
								E2 = E2 + this.varList.getVar(e.getFactors().get(0).intValue()).getName() + " ";
							}
						}
						if (this.e2.size() == 0) {
							if (log.isEnabledFor(Level.DEBUG)) {
								log.debug("#InnerLog e2 is null, so don't do variable selection.");
							}
						} else if (log.isEnabledFor(Level.DEBUG)) {
							log.debug("#InnerLog " + E2);
						}

					}

					// Once every main effect is already in the model, no candidate is left and the
					// ASE stage reruns with lastEffects.
					if (this.e2.size() == 0) {
						this.newEffects = cloneEffects(this.lastEffects);
						this.settings.setModelEffects(cloneEffects(this.newEffects));
						this.status = ModelSelectStatus.MODELSELECTION_ASE;
						break;
					}

					// Settings are reset to the main effects, and selection runs on the initial
					// design matrix so that candidate positions match the original layout.
					this.settings.setModelEffects(this.mainEffects);
					this.variableSelect = new VariableSelectionProcess(this.settings, this.initDesignMatrix,
							this.varList, this.totalFreq, (this.targetDistCount == null ? null : this.targetDistCount.getDistCounts()));
					this.variableSelect.SetStartEffects(this.e1);
					this.variableSelect.SetCandidateEffects(this.e2);
					if (!this.variableSelect.init()) {
						if (log.isEnabledFor(Level.DEBUG)) {
							log.debug("#InnerLog exit because variable select init fail");
						}
						this.status = ModelSelectStatus.FINISH;
					}
					else {
						this.status = ModelSelectStatus.MODELSELECTION_VARIABLE_SELECTION;
					}
				}
				}

			}

			break;
		}

		// Reached after any pass that left status at FINISH, including presample, where status has
		// not moved yet.
		if (this.status.equals(ModelSelectStatus.FINISH)) {
			this.finish = true;
			if (log.isDebugEnabled()) {
				if (log.isEnabledFor(Level.DEBUG)) {
					log.debug("#InnerLog stop, succeed and exit");
				}
				if (log.isEnabledFor(Level.DEBUG)) {
					log.debug("#InnerLog the final distribution:" + this.settings.getDistributionType() + " " + this.settings.getDistParam());
				}
				if (log.isEnabledFor(Level.DEBUG)) {
					log.debug("#InnerLog the final link function:" + this.settings.getLinkFunctionType() + " " + this.settings.getLinkParam());
				}
				if (log.isEnabledFor(Level.DEBUG)) {
					log.debug("#InnerLog the final effects:");
				}
				for (ModelEffect e : this.settings.getModelEffects())
					if (log.isEnabledFor(Level.DEBUG))
						log.debug("#InnerLog effect:" + logModelEffect(e));
			}
		}
	}

	/**
	 * Reads raw job output before consumeMRResults. After sampling, it sums the selected counts,
	 * keeps the data channels, rebuilds the variable list, settings and data model from the
	 * sample, and caches the rows. It returns the continuous data channel or null. For other jobs
	 * it deserializes the first result into finalizerResult, and after fetching it caches the
	 * rows.
	 */
	public DirectorExecutionResults.Result beforeConsume(DirectorExecutionResults results, ACSerializable finalizerResult) {

		DirectorExecutionResults.Result outputRecord = null;
		ArrayList<DirectorExecutionResults.Result> outputRecords = new ArrayList<DirectorExecutionResults.Result>();

		if (getMapReduceJob() == MapReduceJob.MODELSELECTION_SAMPLE) {
			long selectedRecords = 0L;
			for (DirectorExecutionResults.Result result : results) {
				if (result.getType() == DirectorExecutionResults.Result.ResultType.DATA) {

					RecordChannel rc = result.asRecordChannel();
					// The metadata channel holds the count of selected records in field 0. Only
					// its first record is read per channel.
					if (rc.getName().equals("ReducerMetaDataChannel")) {
						RecordIterator ri = rc.getRecordIterator();

						if (ri.hasNext()) {
							Record rec = ri.next();
							selectedRecords += ((IntVal) rec.getField(0)).getVal();
							if (log.isDebugEnabled())
								if (log.isEnabledFor(Level.DEBUG)) {
									log.debug("#InnerLog Selected records=" + selectedRecords);
								}
						}
					} else {

						// A categorical target keeps every data channel, one per stratum output. A
						// continuous target keeps one, and if several arrive the last one wins.
						if (tgtIsCat)
							outputRecords.add(result);
						else
							outputRecord = result;
					}
				}
			}
			if (!tgtIsCat) {
				outputRecords.add(outputRecord);
			}

			dataModel = outputRecords.get(0).asRecordChannel().getDataModel();

			// The sample has its own data model, so the variable list and settings are parsed
			// again against it, and encoders are adjusted before the cached rows are filtered.
			varList = VarListHelper.createVarList(this.dataModel, parameters);

			SettingParser parser = new SettingParser(this.varList, this.parameters, dataModel);
			this.settings = parser.parse();
			
			GLEDataModelHelper dataModelHelper = new GLEDataModelHelper(this.settings);
			dataModelHelper.adjustEncodersForVarList(varList);
			dataModel = dataModelHelper.createNewDataModel(dataModel, varList);

			setRecordChannelAfterSample(outputRecords);

			if (!tgtIsCat) {
				outputRecord = outputRecords.get(0);
			} else {
				outputRecord = null;
			}
		} else {

			// Only the first result is read. Each of its records carries serialized bytes across
			// one or more opaque fields.
			Iterator<DirectorExecutionResults.Result> it = results.iterator();
			if (it.hasNext()) {
				DirectorExecutionResults.Result result = it.next();
				if (result.getType() == DirectorExecutionResults.Result.ResultType.DATA) {
					RecordIterator iter = RecordChannelHelper.filterOutCustomRecordIteratorMultiChunks(result.asRecordChannel().getRecordIterator());
					while (iter.hasNext()) {
						Record keyedRecord = iter.next();
						int numFields = keyedRecord.getNumFields();
						long buffersize = 0L;
						ArrayList<byte[]> buffers = new ArrayList<byte[]>(numFields);
						for (int i = 0; i < numFields; i++) {
							DataVal dataVal = keyedRecord.getField(i);
							if (DataVal.DataType.OPAQUE == dataVal.getDataType()) {
								ByteBuffer byteBuff = ((OpaqueVal) dataVal).getVal();
								// The whole backing array of each opaque field is collected. The
								// total size is used only for the debug line.
								buffersize += byteBuff.array().length;
								buffers.add(byteBuff.array());
							}
						}

						// Field 0 must be opaque, otherwise the record is treated as a
						// serialization error.
						DataVal val = keyedRecord.getField(0);
						if (DataVal.DataType.OPAQUE != val.getDataType()) {
							throw new ACException(ACMessages.SERIALIZATION_ERROR, new Object[0]);
						}
						if (log.isDebugEnabled())
							if (log.isEnabledFor(Level.DEBUG)) {
								log.debug("Buffer size:" + buffersize);
							}
						// Reads the blocks in field order as one stream. Every record is read into
						// the same finalizerResult object.
						BlockArrayInputStream inStream = new BlockArrayInputStream(buffers);

						DataInput dataInput = new DataInputStream(inStream);

						try {
							finalizerResult.readObject(dataInput);
						} catch (IOException e) {
							e.printStackTrace();
							throw new ACException(ACMessages.SERIALIZATION_ERROR, new Object[0]);
						}
					}
					// After fetching, the rows in the result become the cached channel for the
					// local stages.
					if (getMapReduceJob() == MapReduceJob.MODELSELECTION_FETCHDATA_WITHOUTSAMPLE)
						setRecordChannelWithoutSample(((ModelSelectFetchDataMRResult) finalizerResult).getData());
				}
			}
		}
		return outputRecord;
	}

	/**
	 * After sampling, the chosen distribution, link and effects are written back into the
	 * parameters, and settings are reparsed against the original data model, so the final model
	 * refers to the full data. A missing count compares false and takes the second branch.
	 * Otherwise the original scale type returns, and dispersion is estimated only under MLE for
	 * normal, gamma, Tweedie or inverse Gaussian.
	 */
	public void afterConsume() {
		if (this.caseCount > this.settings.getVarSelectSettings().getSampleThres()) {
			parseSettingsToParameter(this.parameters);
			this.parameters.removeParameter("effects");
			this.parameters.setParameter(parseEffects());
			this.dataModel = this.dataModelOrig;

			this.varList = VarListHelper.createVarList(this.dataModel, parameters);

			SettingParser parser = new SettingParser(this.varList, this.parameters, this.dataModel);
			this.settings = parser.parse();
			
			GLEDataModelHelper dataModelHelper = new GLEDataModelHelper(this.settings);
			dataModelHelper.adjustEncodersForVarList(varList);
			dataModel = dataModelHelper.createNewDataModel(dataModel, varList);
		} else {
			this.settings.setScaleParaEstType(this.origScaleType);
			if ((this.settings.getScaleParaEstType() == ScaleParaEstType.MLE)
					&& ((this.settings.getDistributionType() == DistributionType.NORMAL)
					|| (this.settings.getDistributionType() == DistributionType.GAMMA)
							|| (this.settings.getDistributionType() == DistributionType.TWEEDIE)
					|| (this.settings.getDistributionType() == DistributionType.INVERSE_GAUSS)))
				this.settings.setEstPhi(true);
			else
				this.settings.setEstPhi(false);
		}
	}

	/**
	 * Builds the shared data that workers receive. Presample and fetch get a placeholder.
	 * Selection gets the effect positions, counts and current combination. Every ADMM job gets the
	 * design matrix, counts and Tweedie series bounds.
	 */
	public ACSerializable generateMapSharedData() {
		ACSerializable ret = null;
		switch (jobType) {
		case MODELSELECTION_PRESAMPLE:
		case MODELSELECTION_FETCHDATA_WITHOUTSAMPLE:
			ret = new DummySharedData(0);
			break;
		case MODELSELECTION_SELECTION:
			int[] newModelEffects = new int[this.newEffects.size()];
			for (int i = 0; i < this.newEffects.size(); i++) {
				newModelEffects[i] = indexOfEffects((ArrayList<ModelEffect>) this.settings.getModelEffects(), this.newEffects.get(i));
			}

			ret = new DistLinkFuncSharedData(newModelEffects, this.totalFreq, this.targetDistCount, this.optimDistLinkFunc);
			break;
		case ADMM_AUTO_SELECTION:
		case ADMM_VARIABLE_SELECTION:
		case ADMM_LAMBDA_SELECTION:
		case ADMM_DISTLINK_SELECTION:
		case ADMM_LAMBDA_WARM_SELECTION:
			int jLower = 0, jUpper = 0;
			double maxLogzValue = Double.NEGATIVE_INFINITY;
			double minLogzValue = Double.POSITIVE_INFINITY;
			double maxJValue = Double.NEGATIVE_INFINITY;
			double minJValue = Double.POSITIVE_INFINITY;

			// The Tweedie bounds are needed when Tweedie is set explicitly, or when no
			// distribution is set and the target is continuous, since Tweedie may then be a
			// candidate. The && binds tighter than ||, so the two cases are separate.
			if ((settings.getIsSetDist()) && (settings.getDistributionType() == DistributionType.TWEEDIE)
					|| ((!settings.getIsSetDist()) && (varList.getTarget().getMeasureLevel()
							.equals(com.qualara.ac.acmetadata.MeasureLevel.Continuous)))) {

				maxLogzValue = tweedieHelper.getMaxLogz();
				minLogzValue = tweedieHelper.getMinLogz();
				maxJValue = tweedieHelper.getMaxj();
				minJValue = tweedieHelper.getMinj();

				ScaleParaEstType scaleType = settings.getScaleParaEstType();
				// A fixed scale uses its own value for the bounds. Deviance and Pearson scale use
				// 1.0. Other scale types keep both bounds at 0 while still passing the helper's
				// extremes.
				if (scaleType == ScaleParaEstType.FIXED) {
					Tuple2<Integer, Integer> rangeJ = LogLikeTweedieHelper.findLU(
							maxLogzValue,
							minLogzValue, maxJValue, minJValue,
							settings.getScaleParaFixedValue(),
							settings.getDistParam());
					jLower = rangeJ.first.intValue();
					jUpper = rangeJ.second.intValue();

				} else if ((scaleType == ScaleParaEstType.DEVIANCE)
						|| (scaleType == ScaleParaEstType.PEARSON_CHISQUARE)) {

					Tuple2<Integer, Integer> rangeJ = LogLikeTweedieHelper
							.findLU(maxLogzValue,
									minLogzValue, maxJValue, minJValue, 1.0,
									settings.getDistParam());
					jLower = rangeJ.first.intValue();
					jUpper = rangeJ.second.intValue();
				}
			}

			// Variable selection jobs switch both flags off. Every other ADMM job keeps them on.
			boolean doInnerPart = true, getTrainingPart = true;
			if (jobType.equals(MapReduceJob.ADMM_VARIABLE_SELECTION)) {
				doInnerPart = false;
				getTrainingPart = false;
			}
			ret = new ADMMSharedData(this.designMatrix, doInnerPart, this.totalFreq, (targetDistCount == null ? null
					: targetDistCount.getDistCounts()), getTrainingPart, jLower, jUpper,
					maxLogzValue, minLogzValue, maxJValue, minJValue);
			break;
		default:
			break;
		}

		return ret;
	}

	public void setOrigScaleType(ScaleParaEstType origScaleType) {
		this.origScaleType = origScaleType;
	}

	public void setModelSelectType(GLEModelType modelSelectType) {
		this.modelSelectType = modelSelectType;
	}

	public void setOrigDataModel(DataModel dataModelOrig) {
		this.dataModelOrig = dataModelOrig;
	}

	public void setCaseCount(double caseCount) {
		this.caseCount = caseCount;
	}

	public double getCaseCount() {
		return this.caseCount;
	}

	/**
	 * Reserves the sample size plus 10 rows. Each sampled record passes the filter and its row
	 * array is copied with clone, so the cache owns its arrays.
	 */
	public void setRecordChannelAfterSample(ArrayList<DirectorExecutionResults.Result> results) {

		int numOfRecords = 10;
		if (tgtIsCat) {
			numOfRecords += settings.getVarSelectSettings().getStratifiedSampleSize();
		}
		else {
			numOfRecords += settings.getVarSelectSettings().getSimpleSampleSize();
		}
		data = new ArrayList<double[]>(numOfRecords);

		for (DirectorExecutionResults.Result result : results) {
			FilterRecordIterator filterRecordIterator = new GLEFilterRecordIterator(
					result.asRecordChannel().getRecordIterator(), varList, settings);
			while (filterRecordIterator.hasNext()) {
				data.add(filterRecordIterator.next().clone());
			}
		}
		recordChannel = new GLECachedRecordChannel(this.data);
	}

	/**
	 * Fetched rows are cached as they are, without the filter step used after sampling.
	 */
	public void setRecordChannelWithoutSample(ArrayList<double[]> data) {
		recordChannel = new GLECachedRecordChannel(data);
	}

	/**
	 * The loop stops when the round limit is reached, when ASE barely changes, or when both the
	 * effects and the combination are unchanged. For example, with maxIter 2 and nIter 1, 1 >= 1
	 * stops at once. With newASE 0.5 and lastASE 0.5001, the change is 0.0001 / 0.500101 = 2.0e-4,
	 * which is above the default 1.0e-4.
	 */
	public boolean checkStop() {
		boolean result = this.nIter >= this.maxIter - 1;
		if (!result) {
			// The 1.0e-6 added to the divisor keeps the ratio finite when lastASE is 0.
			result = Math.abs(this.newASE - this.lastASE) / (this.lastASE + 1.0E-6D) < this.tolerance;
			if (!result) {
				// The sets count as equal when they have the same size and every old effect
				// appears in the new set according to equals.
				boolean effectsEqual = true;
				if (lastEffects.size() != newEffects.size()) {
					effectsEqual = false;
				} else {
					for (ModelEffect me : lastEffects) {
						if (!containsEffects(newEffects, me)) {
							effectsEqual = false;
							break;
						}
					}
				}

				boolean distLinkEqual = newDistLinkFunc.equals(lastDistLinkFunc);

				result = (effectsEqual) && (distLinkEqual);
			}

		}

		return result;
	}

	public DataModel getDataModel() {
		return dataModel;
	}

	public GLESettings getSettings() {
		return this.settings;
	}

	public VarList getVarList() {
		return this.varList;
	}

	/**
	 * The value paired with each index goes against pLevel. For example, with 0.05, a value of
	 * 0.01 keeps the effect in e1 and 0.2 puts it in e2. A negative index, the intercept, is
	 * skipped. Effects are cloned, so later edits leave settings untouched.
	 */
	private void divideEffects(List<Tuple2<Integer, Double>> waldStats) {
		this.e1 = new ArrayList<ModelEffect>();
		this.e2 = new ArrayList<ModelEffect>();
		for (Tuple2<Integer, Double> e : waldStats) {
			int ind = e.first;

			if (ind >= 0) {
				if (e.second < this.pLevel)
					this.e1.add(this.settings.getModelEffects().get(ind).clone());
				else
					this.e2.add(this.settings.getModelEffects().get(ind).clone());
			}
		}
	}

	/**
	 * Sorts the list in place, ascending by value, and returns the indices of the first min(m4,
	 * size) entries. For example, 30 entries with m4 = 20 give the 20 smallest.
	 */
	private int[] sortSelectEffects(List<Tuple2<Integer, Double>> waldStats) {
		Collections.sort(waldStats, new Comparator<Tuple2<Integer, Double>>() {
			public int compare(Tuple2<Integer, Double> list1, Tuple2<Integer, Double> list2) {
				return Double.compare(list1.second, list2.second);
			}
		});
		int size = waldStats.size();
		if (this.m4 < size) {
			size = this.m4;
		}
		int[] res = new int[size];
		for (int i = 0; i < size; i++) {
			res[i] = ((Integer) ((Tuple2) waldStats.get(i)).first).intValue();
		}
		return res;
	}

	/**
	 * Keeps entries below 0.05 and sorts them largest first. It then adds effects while their
	 * parameters fit within half of the unused budget. For example, pMax 5000 with 100 parameters
	 * in the optimum gives a budget of 2450. Indices are shifted back past the intercept, and any
	 * that become negative are dropped.
	 */
	private ArrayList<ModelEffect> selectSortEffects(List<Tuple2<Integer, Double>> scoreStats) {
		List<Tuple2<Integer, Double>> select = new ArrayList<Tuple2<Integer, Double>>();
		for (Tuple2<Integer, Double> e : scoreStats) {
			if (e.second < 0.05D) {
				select.add(e);
			}

		}

		Collections.sort(select, new Comparator<Tuple2<Integer, Double>>() {
			public int compare(Tuple2<Integer, Double> list1, Tuple2<Integer, Double> list2) {
				return -Double.compare(list1.second, list2.second);
			}
		});
		int k = 0;
		int pMS = 0;
		for (ModelEffect e : this.optimEffects) {
			int eInd = indexOfEffects((ArrayList) this.settings.getModelEffects(), e);

			// Parameter counts are looked up by positions that count the intercept, so each effect
			// position moves up by one, and the intercept itself adds one parameter.
			if (this.settings.isIntercept()) {
				eInd++;
			}

			pMS += this.designMatrix.getFactorTables().getNParams4Effect(eInd);
		}

		if (this.settings.isIntercept()) {
			pMS++;
		}

		double val = 0.5D * (this.pMax - pMS);
		int nParam = 0;
		for (Tuple2<Integer, Double> e : select) {
			nParam += this.designMatrix.getFactorTables().getNParams4Effect(e.first.intValue());
			if (nParam > val) {
				break;
			}
			k++;
		}

		ArrayList<ModelEffect> res = new ArrayList<ModelEffect>();
		// k counts the entries added before the budget was exceeded, so this view keeps just
		// those.
		select = select.subList(0, k);
		for (int i = 0; i < k; i++) {
			int ind = ((Integer) ((Tuple2) select.get(i)).first).intValue();
			if (this.settings.isIntercept()) {
				ind--;
			}
			if (ind >= 0) {
				res.add(this.settings.getModelEffects().get(ind).clone());
			}

		}

		return res;
	}

	/**
	 * e1 holds copies of the current effects. e2 holds the main effects, not copies, that equals
	 * cannot find in e1.
	 */
	private void createE1E2() {
		this.e1 = cloneEffects(this.newEffects);
		this.e2 = new ArrayList<ModelEffect>();
		for (ModelEffect me : this.mainEffects)
			if (!containsEffects(this.e1, me))
				this.e2.add(me);
	}

	/**
	 * Appends every pair of the given effects as an interaction, plus a squared term for each
	 * covariate among them, and records the new positions. For example, effects 3, 7 and 9, where
	 * 3 and 9 are covariates, in a list of 12 give 3 pairs and 2 squares, so twoWayEffects is 12
	 * to 16.
	 */
	private void prepareForScore(int[] allEffects) {
		List<Tuple2<Integer, Integer>> interEffects = new ArrayList<Tuple2<Integer, Integer>>();

		// Only pairs with i < j, so each pair appears once and no effect is paired with itself.
		for (int i = 0; i < allEffects.length; i++) {
			for (int j = i + 1; j < allEffects.length; j++) {
				interEffects.add(new Tuple2<Integer, Integer>(Integer.valueOf(allEffects[i]), Integer.valueOf(allEffects[j])));
			}
		}

		List<Integer> covEffects = new ArrayList<Integer>();
		List<ModelEffect> modelEffects = this.settings.getModelEffects();
		for (int i : allEffects) {
			if (modelEffects.get(i).isCovariateEffect()) {
				covEffects.add(Integer.valueOf(i));
			}
		}

		int num = 0;
		int size = this.settings.getModelEffects().size();

		for (Tuple2<Integer, Integer> interact : interEffects) {
			ModelEffect me = new ModelEffect();

			if ((modelEffects.get(interact.first.intValue()).isCovariateEffect()) && (modelEffects.get(interact.second.intValue()).isCovariateEffect())) {

				me.addCovariate(modelEffects.get(interact.first.intValue()).getCovariates().get(0));
				me.addCovariate(modelEffects.get(interact.second.intValue()).getCovariates().get(0));

				ArrayList<Integer> pair = new ArrayList<Integer>();
				pair.add(modelEffects.get(interact.first.intValue()).getCovariates().get(0));
				pair.add(modelEffects.get(interact.second.intValue()).getCovariates().get(0));
				me.setVarsIndicesForTheEffectInSetting(pair);

			} else if ((!modelEffects.get(interact.first.intValue()).isCovariateEffect()) && (modelEffects.get(interact.second.intValue()).isCovariateEffect())) {

				me.addNewFactor(modelEffects.get(interact.first.intValue()).getFactors().get(0));
				me.addCovariate(modelEffects.get(interact.second.intValue()).getCovariates().get(0));

				ArrayList<Integer> pair = new ArrayList<Integer>();
				pair.add(modelEffects.get(interact.first.intValue()).getFactors().get(0));
				pair.add(modelEffects.get(interact.second.intValue()).getCovariates().get(0));
				me.setVarsIndicesForTheEffectInSetting(pair);
				
			} else if ((modelEffects.get(interact.first.intValue()).isCovariateEffect()) && (!modelEffects.get(interact.second.intValue()).isCovariateEffect())) {

				me.addNewFactor(modelEffects.get(interact.second.intValue()).getFactors().get(0));
				me.addCovariate(modelEffects.get(interact.first.intValue()).getCovariates().get(0));

				ArrayList<Integer> pair = new ArrayList<Integer>();
				pair.add(modelEffects.get(interact.second.intValue()).getFactors().get(0));
				pair.add(modelEffects.get(interact.first.intValue()).getCovariates().get(0));
				me.setVarsIndicesForTheEffectInSetting(pair);
				
			} else if ((!modelEffects.get(interact.first.intValue()).isCovariateEffect())
					&& (!modelEffects.get(interact.second.intValue()).isCovariateEffect())) {

				me.addNewFactor(modelEffects.get(interact.first.intValue()).getFactors().get(0));
				// For two factors, the second factor is added with the nested variant of the add
				// call.
				me.addNewFactorNested(modelEffects.get(interact.second.intValue()).getFactors().get(0));

				ArrayList<Integer> pair = new ArrayList<Integer>();
				pair.add(modelEffects.get(interact.first.intValue()).getFactors().get(0));
				pair.add(modelEffects.get(interact.second.intValue()).getFactors().get(0));
				me.setVarsIndicesForTheEffectInSetting(pair);
			}

			this.settings.getModelEffects().add(me);
			num++;
		}

		// squared terms for the selected covariates
		for (int i : covEffects) {
			ModelEffect me = new ModelEffect();
			me.addCovariate(modelEffects.get(i).getCovariates().get(0));
			me.addCovariate(modelEffects.get(i).getCovariates().get(0));
			ArrayList<Integer> pair = new ArrayList<Integer>();
			pair.add(modelEffects.get(i).getCovariates().get(0));
			pair.add(modelEffects.get(i).getCovariates().get(0));
			me.setVarsIndicesForTheEffectInSetting(pair);
			
			this.settings.getModelEffects().add(me);
			num++;
		}
		// twoWayEffects stays as it was when nothing was appended.
		if (num > 0) {
			this.twoWayEffects = new int[num];
			for (int i = 0; i < num; i++) {
				this.twoWayEffects[i] = (size + i);
			}

		}

	}

	/**
	 * Counts parameters for the two-way search. A single covariate adds 1, a factor adds its
	 * category count, and an intercept adds 1. For example, 2 covariates, a 4-level factor and an
	 * intercept give 7. Factor variable indices are collected for the search.
	 */
	private void prepareForTwoWay() {
		List<ModelEffect> mainEffect = this.settings.getModelEffects();
		this.facInMainEffect = new ArrayList<Integer>();
		for (ModelEffect me : mainEffect) {
			if (me.getNCovariates() == 1) {
				this.numOfParam++;
				this.mCov++;
			} else if (me.getNFactors() == 1) {
				this.numOfParam += this.varList.getVar(me.getFactors().get(0).intValue()).getEncoder().getNumOfCategories();

				this.facInMainEffect.add(me.getFactors().get(0));
			}
		}
		if (settings.isIntercept()) {
			this.numOfParam += 1;
		}
	}

	/**
	 * Always describes one dependent variable with its category count. Factor tables are set only
	 * when provided, and the parameters are created from whatever tables are present.
	 */
	private DesignMatrix createDesignMatrix(FactorTables factorTable) {
		DesignMatrix des = new DesignMatrix(this.settings);

		int[] temp = new int[1];
		temp[0] = this.settings.getDependent();

		int[] nCat = new int[1];
		nCat[0] = this.varList.getVar(temp[0]).getEncoder().getNumOfCategories();
		des.setDepVars(temp, nCat);

		if (factorTable != null) {
			des.setFactorTables(factorTable);
		}

		des.createParameters();
		return des;
	}

	/**
	 * Picks the stage after an ASE check. INIT_CHECK goes on to the Wald stage or the enhancement
	 * stage once the round limit is passed, and starts the loop otherwise. LOOP_CHECK either
	 * stops, going on to enhancement when allowed, or starts another round. FIANL always finishes.
	 */
	private ModelSelectStatus checkAfterASE(CheckStatus checkCondition) {
		ModelSelectStatus status = ModelSelectStatus.FINISH;

		switch (checkCondition) {
		case INIT_CHECK:
			// With nIter 1 and maxIter 2, 1 > 1 is false, so the first check enters the loop. With
			// maxIter 1, the optimum goes straight to the Wald stage.
			if (this.nIter > this.maxIter - 1) {

				// Only an optimum with fewer than m3 effects goes on to Wald testing. A larger one
				// ends the run.
				if (this.optimEffects.size() < m3) {

					this.distLinkFuncComb.clear();
					this.distLinkFuncComb.add(this.optimDistLinkFunc);

					this.settings.setModelEffects(cloneEffects(this.optimEffects));
					this.settings.setDistributionType(this.optimDistLinkFunc.getDistributionType());
					this.settings.setDistParam(this.optimDistLinkFunc.getDistParam());
					this.settings.setLinkFunctionType(this.optimDistLinkFunc.getLinkFunctionType());
					this.settings.setLinkParam(this.optimDistLinkFunc.getLinkParam());
					this.settings.setScaleParaEstType(this.optimDistLinkFunc.getScaleParaEstType());
					this.settings.setScaleParaFixedValue(this.optimDistLinkFunc.getFixedScaleParam());
					this.settings.setNegBinomAncParaEst(this.optimDistLinkFunc.getNegBinomAncParaEst());

					this.enhance = false;
					status = ModelSelectStatus.MODELSELECTION_WALD;

					// Enhancement needs detection to be on and a model made only of main effects.
					// Otherwise a warning is sent and the Wald split runs instead.
					if (this.settings.isDetectTwoWayInteraction()) {
						if (this.settings.isAllMainModelEffect()) {
							this.enhance = true;
						} else {
							messageServ.sendWarningMessage( Messages.IGNORE_INTERACTION_DETECT, new Object[0]);
						}
					}
				} else {
					if (log.isEnabledFor(Level.DEBUG)) {
						log.debug("#InnerLog stop at step 7.");
					}

					status = ModelSelectStatus.FINISH;
				}

			} else {

				// This branch runs only when nIter <= maxIter - 1. It hands the candidate list
				// over to a copy of the top combinations collected in MODELSELECTION_INITBUILD,
				// so later clear() or add() on distLinkFuncComb leave threeDistLink as it is.
				this.distLinkFuncComb.clear();
				this.distLinkFuncComb = new ArrayList<DistLinkFuncComb>(this.threeDistLink);
				this.lastASE = this.newASE;
				status = ModelSelectStatus.MODELSELECTION_LOOPBUILD;
			}
			break;
		// Enhancement follows only when the optimum has at least one effect and is not a single
		// factor effect. For example, one covariate qualifies, while one factor or an empty set
		// finishes.
		case LOOP_CHECK:
			if (checkStop()) {

				if (this.optimEffects.size() < m3) {

					this.distLinkFuncComb.clear();
					this.distLinkFuncComb.add(this.optimDistLinkFunc);

					this.settings.setModelEffects(cloneEffects(this.optimEffects));
					this.settings.setDistributionType(this.optimDistLinkFunc.getDistributionType());
					this.settings.setDistParam(this.optimDistLinkFunc.getDistParam());
					this.settings.setLinkFunctionType(this.optimDistLinkFunc.getLinkFunctionType());
					this.settings.setLinkParam(this.optimDistLinkFunc.getLinkParam());
					this.settings.setScaleParaEstType(this.optimDistLinkFunc.getScaleParaEstType());
					this.settings.setScaleParaFixedValue(this.optimDistLinkFunc.getFixedScaleParam());
					this.settings.setNegBinomAncParaEst(this.optimDistLinkFunc.getNegBinomAncParaEst());

					if ((this.optimEffects.size() != 0)
							&& ((this.optimEffects.size() != 1) || (this.optimEffects.get(0).isCovariateEffect()))) {

						if (log.isEnabledFor(Level.DEBUG)) {
							log.debug("#InnerLog go to enhancement staget from step 15.");
						}
						this.enhance = false;
						status = ModelSelectStatus.FINISH;
						if (this.settings.isDetectTwoWayInteraction()) {
							if (this.settings.isAllMainModelEffect()) {
								this.enhance = true;
								status = ModelSelectStatus.MODELSELECTION_WALD;
							} else {
								messageServ.sendWarningMessage(
										Messages.IGNORE_INTERACTION_DETECT, new Object[0]);
							}
						}
					} else {
						if (log.isEnabledFor(Level.DEBUG)) {
							log.debug("#InnerLog stop and exit from step 15, because effects is null or only covariate.");
						}
						status = ModelSelectStatus.FINISH;
					}
				} else {
					if (log.isEnabledFor(Level.DEBUG)) {
						log.debug("#InnerLog stop and exit from step 15.");
					}

					status = ModelSelectStatus.FINISH;
				}
			} else {
				// Starts another round: the round counter grows, the top combinations return as
				// candidates, and the current ASE, combination and effects become the baseline for
				// the next checkStop.
				this.nIter += 1;
				this.distLinkFuncComb.clear();
				this.distLinkFuncComb = new ArrayList<DistLinkFuncComb>(this.threeDistLink);
				this.lastASE = this.newASE;

				this.lastDistLinkFunc = this.newDistLinkFunc.clone();
				this.lastEffects = cloneEffects(this.newEffects);
				status = ModelSelectStatus.MODELSELECTION_LOOPBUILD;
				if (log.isEnabledFor(Level.DEBUG)) {
					log.debug("#InnerLog Continue to loop from step 15 to step 9.");
				}
			}
			break;
		case FIANL:
			status = ModelSelectStatus.FINISH;
		}

		return status;
	}

	/**
	 * Maps positions to the effects in settings, skipping negative entries. The objects themselves
	 * are returned, not copies.
	 */
	private List<ModelEffect> indexToModelEffect(int[] index) {
		ArrayList<ModelEffect> res = new ArrayList<ModelEffect>();
		for (int i : index) {
			if (i >= 0) {
				res.add(this.settings.getModelEffects().get(i));
			}

		}

		return res;
	}

	/**
	 * A null list gives an empty list. Otherwise each effect is cloned, so edits to the copy leave
	 * the source intact.
	 */
	private ArrayList<ModelEffect> cloneEffects(ArrayList<ModelEffect> effects) {
		ArrayList<ModelEffect> ret = new ArrayList<ModelEffect>();
		if (effects != null) {
			for (ModelEffect me : effects) {
				ret.add(me.clone());
			}
		}
		return ret;
	}

	/**
	 * Returns the first position that equals finds, or -1 for a null effect or no match.
	 */
	private int indexOfEffects(ArrayList<ModelEffect> effects, ModelEffect me) {
		int ret = -1;
		if (me != null) {
			for (int i = 0; i < effects.size(); i++) {
				if (me.equals(effects.get(i))) {
					ret = i;
					break;
				}
			}
		}

		return ret;
	}

	private boolean containsEffects(ArrayList<ModelEffect> effects, ModelEffect me) {
		boolean ret = false;
		for (int i = 0; i < effects.size(); i++) {
			if (me.equals(effects.get(i))) {
				ret = true;
				break;
			}
		}
		return ret;
	}

	/**
	 * Builds the effects parameter from settings, listing each effect's variables in setting order
	 * with a nesting level per field. A factor takes its own level. A covariate takes the level of
	 * the last factor seen before it. For example, factor A at level 0, factor B at level 1 and
	 * covariate X give levels 0, 1, 1.
	 */
	private void parseEffectsToParameter() {

		List<ExpectStructParam> aEffectList = new ArrayList<ExpectStructParam>();

		List<ModelEffect> effects = this.settings.getModelEffects();
		for (int i = 0; i < effects.size(); i++) {

			ModelEffect eff = effects.get(i);
			List<String> fields = new ArrayList<String>();

			List<Integer> nestInd = new ArrayList<Integer>();

			// include both factor and covariant
			ArrayList<Integer> varsIdxInSetting = eff.getVarsIndicesForTheEffectInSetting();
			ArrayList<Integer> covVarInds = eff.getCovariates();
			ArrayList<Integer> factorInds = eff.getFactors();
			ArrayList<Integer> factorNests = eff.getFactorNestLevels();

			int nestPre = 0;
			for (int t = 0; t < varsIdxInSetting.size(); t++) {

				int varInd = varsIdxInSetting.get(t).intValue();
				Variable var = this.varList.getVar(varInd);
				String varName = var.getName();

				// A variable found in both the covariate and factor lists is added twice, once by
				// each check.
				if ((covVarInds == null) || (covVarInds.indexOf(varInd) < 0)) {
					// do nothing
				} else {
					fields.add(varName);
					nestInd.add(Integer.valueOf(nestPre));
				}
				if ((factorInds == null) || (factorInds.indexOf(varInd) < 0)) {
					// do nothing
				} else {

					int factInd = factorInds.indexOf(varInd);
					int nestVal = factorNests.get(factInd).intValue();
					fields.add(varName);
					nestInd.add(Integer.valueOf(nestVal));
					nestPre = nestVal;
				}

			}

			// Both field lists are exposed through iterables that walk the lists built above, and
			// each call to iterator starts again from index 0.
			aEffectList.add(new ExpectStructParam(new Parameter[] {
					new ExpectParam("fields", new ExpectListParam(new Iterable<ParamValue>() {
						public Iterator<ParamValue> iterator() {
							return new Iterator<ParamValue>() {
								private int ind = 0;

								// Removal is not supported; this remove does nothing.
								@Override
								public void remove() {
								};

								@Override
								public boolean hasNext() {
									return ind < fields.size();
								}

								@Override
								public ParamValue next() {
									ParamValue ret = new ExpectStringParam(fields.get(ind));
									ind++;
									return ret;
								}
							};
						}
					})),

					new ExpectParam("nestingLevels", new ExpectListParam(new Iterable<ParamValue>() {
						public Iterator<ParamValue> iterator() {
							return new Iterator<ParamValue>() {
								private int ind = 0;

								@Override
								public void remove() {
								};

								@Override
								public boolean hasNext() {
									return ind < nestInd.size();
								}

								@Override
								public ParamValue next() {
									ParamValue ret = new ExpectIntParam(nestInd.get(ind));
									ind++;
									return ret;
								}
							};
						}
					})) }));
		}

		ExpectListParam effectListValue = new ExpectListParam(new Iterable<ParamValue>() {
			public Iterator<ParamValue> iterator() {
				return new Iterator<ParamValue>() {
					private int ind = 0;

					@Override
					public void remove() {
					};

					@Override
					public boolean hasNext() {
						return ind < aEffectList.size();
					}

					@Override
					public ParamValue next() {
						ParamValue ret = aEffectList.get(ind);
						ind++;
						return ret;
					}
				};
			}
		});

		// Stored rather than returned. getExecutionPlan sets it into the parameters for auto
		// selection.
		effectsPara = new Parameter("effects", effectListValue);
	}

	/**
	 * Builds the effects parameter from each effect's own factor and covariate lists. A covariate
	 * effect writes only its first covariate, at level 0. A factor effect writes every factor with
	 * its stored nesting level.
	 */
	private Parameter parseEffects() {

		List<ExpectStructParam> aEffectList = new ArrayList<ExpectStructParam>();

		List<ModelEffect> effects = this.settings.getModelEffects();
		for (int i = 0; i < effects.size(); i++) {

			ModelEffect eff = effects.get(i);
			List<String> fields = new ArrayList<String>();

			List<Integer> nestInd = new ArrayList<Integer>();

			if (eff.isCovariateEffect()) {
				for (int j = 0; j < eff.getCovariates().size(); j++) {
					fields.add(this.varList.getVar(eff.getCovariates().get(j).intValue()).getName());
				}

				aEffectList.add(new ExpectStructParam(new Parameter[] {
						new ExpectParam("fields", new ExpectListParam(new ParamValue[] { new ExpectStringParam(fields.get(0)) })),

						new ExpectParam("nestingLevels", new ExpectListParam(new ParamValue[] { new ExpectIntParam(Integer.valueOf(0)) })) }));
			} else {
				for (int j = 0; j < eff.getFactors().size(); j++) {
					fields.add(this.varList.getVar(eff.getFactors().get(j).intValue()).getName());
				}

				for (int j = 0; j < eff.getFactorNestLevels().size(); j++) {
					nestInd.add(eff.getFactorNestLevels().get(j));
				}

				aEffectList.add(new ExpectStructParam(new Parameter[] {

						new ExpectParam("fields", new ExpectListParam(new Iterable<ParamValue>() {
							public Iterator<ParamValue> iterator() {
								return new Iterator<ParamValue>() {
									private int ind = 0;

									@Override
									public void remove() {
									};

									@Override
									public boolean hasNext() {
										return ind < fields.size();
									}

									@Override
									public ParamValue next() {
										ParamValue ret = new ExpectStringParam(fields.get(ind));
										ind++;
										return ret;
									}
								};
							}
						})),

						new ExpectParam("nestingLevels", new ExpectListParam(new Iterable<ParamValue>() {
							public Iterator<ParamValue> iterator() {
								return new Iterator<ParamValue>() {
									private int ind = 0;

									@Override
									public void remove() {
									};

									@Override
									public boolean hasNext() {
										return ind < nestInd.size();
									}

									@Override
									public ParamValue next() {
										ParamValue ret = new ExpectIntParam(nestInd.get(ind));
										ind++;
										return ret;
									}
								};
							}
						})) }));
			}
		}

		ExpectListParam effectListValue = new ExpectListParam(new Iterable<ParamValue>() {
			public Iterator<ParamValue> iterator() {
				return new Iterator<ParamValue>() {
					private int ind = 0;

					@Override
					public void remove() {
					};

					@Override
					public boolean hasNext() {
						return ind < aEffectList.size();
					}

					@Override
					public ParamValue next() {
						ParamValue ret = aEffectList.get(ind);
						ind++;
						return ret;
					}
				};
			}
		});

		return new Parameter("effects", effectListValue);
	}

	/**
	 * Writes the chosen distribution and link back under their enum names, only for the two
	 * selection types. Nominal and ordinal are written as MULTINOMIAL. An unset negative binomial
	 * ancillary type is written as an empty string.
	 */
	private void parseSettingsToParameter(MutableParameters parameters) {

		if ((this.modelSelectType.equals(GLEModelType.DISTLINKFUNC_SELECTION))
				|| (this.modelSelectType.equals(GLEModelType.AUTO_DISTLINKFUNC_SELECTION))) {

			parameters.removeParameter("distribution");

			if ((this.settings.getDistributionType().equals(DistributionType.NOMINAL))
					|| (this.settings.getDistributionType().equals(DistributionType.ORDINAL))) {
				parameters.setParameter(Parameter.makeStringParam("distribution", "MULTINOMIAL"));
			} else {

				parameters.setParameter(Parameter.makeStringParam("distribution", this.settings.getDistributionType().name()));
			}

			parameters.removeParameter("linkFunction");
			parameters.setParameter(Parameter.makeStringParam("linkFunction", this.settings.getLinkFunctionType().name()));

			if (this.settings.getDistributionType().equals(DistributionType.NEG_BINOMIAL)) {
				parameters.removeParameter("negBinomAncParaEst");
				if (this.settings.getNegBinomAncParaEst() == null)
					parameters.setParameter(Parameter.makeStringParam("negBinomAncParaEst", ""));
				else
					parameters.setParameter(Parameter.makeStringParam("negBinomAncParaEst", this.settings.getNegBinomAncParaEst().name()));

				parameters.removeParameter("negBinomAncFixedVal");
				parameters.setParameter(Parameter.makeRealParam("negBinomAncFixedVal", this.settings.getDistParam()));
			}

			if (this.settings.getDistributionType().equals(DistributionType.TWEEDIE)) {
				parameters.removeParameter("tweedieParam");
				parameters.setParameter(Parameter.makeRealParam("tweedieParam", this.settings.getDistParam()));
			}

			parameters.removeParameter("linkParam");
			parameters.setParameter(Parameter.makeRealParam("linkParam", this.settings.getLinkParam()));
		}
	}

	public boolean parameterSizeWarningSent() {
		return parameterSizeWarning;
	}

	public void setParameterSizeWarningSent(boolean parameterSizeWarningSent) {
		parameterSizeWarning = parameterSizeWarningSent;
	}

	/**
	 * Rewrites, in place, the variable indices of every effect in the history from the current
	 * variable list to one built from the original data model. The two lists are matched by
	 * variable name.
	 */
	public void adjustEffectInHistory(ModelSelectionHistory hist) {
		VarList varListOrg = VarListHelper.createVarList(this.dataModelOrig, this.parameters);

		for (Object o : hist.getHistory()) {
			if (o instanceof VarSelectHistory) {
				VarSelectHistory varSelectHistory = (VarSelectHistory) o;

				for (int i = 0; i < varSelectHistory.size(); i++) {
					adjustModelEffect(varSelectHistory.get(i).getActionEffect(), varListOrg);

					if (varSelectHistory.get(i).getEffects().size() > 0) {
						for (ModelEffect me : varSelectHistory.get(i).getEffects()) {
							adjustModelEffect(me, varListOrg);
						}
					}
				}
			} else if (o instanceof DistLinkSelHistory) {

				DistLinkSelHistory distLinkSelHistory = (DistLinkSelHistory) o;

				if (distLinkSelHistory.getEffects().size() > 0) {
					for (ModelEffect me : distLinkSelHistory.getEffects()) {
						adjustModelEffect(me, varListOrg);
					}
				}
			}
		}
	}

	private void adjustModelEffect(ModelEffect modelEffect, VarList varListOrg) {
		if (modelEffect != null) {
			ArrayList<Integer> cov = modelEffect.getCovariates();

			if ((cov != null) && (cov.size() > 0)) {
				adjustModelEffIndex(cov, varListOrg);
			}

			ArrayList<Integer> fac = modelEffect.getFactors();

			if ((fac != null) && (fac.size() > 0)) {
				adjustModelEffIndex(fac, varListOrg);
			}
		}
	}

	/**
	 * Each index is replaced by the position of the same-named variable in the original list.
	 */
	private void adjustModelEffIndex(ArrayList<Integer> index, VarList varListOrg) {

		for (int i = 0; i < index.size(); i++) {
			String name = this.varList.getVar(index.get(i).intValue()).getName();
			index.set(i, varListOrg.indexOf(name));
		}
	}

	/**
	 * Builds a debug label: factor names first, then each covariate's name repeated by its
	 * multiplicity. For example, a squared covariate X gives "X X ".
	 */
	private String logModelEffect(ModelEffect me) {
		String res = "";

		if (me.getFactors() != null) {
			for (Integer e : me.getFactors()) {
				res = res + this.varList.getVar(e.intValue()).getName() + " ";
			}
		}
		if (me.getCovariates() != null) {
			for (Integer e : me.getCovariates()) {
				for (int i = 0; i < me.getCovariateMult(e.intValue()); i++)
					res = res + this.varList.getVar(e.intValue()).getName() + " ";
			}
		}
		return res;
	}

	/**
	 * Takes the first factor when a factor list exists, otherwise the first covariate, otherwise
	 * -1.
	 */
	private int indexFromEffectToVar(int index) {
		int result = -1;
		ModelEffect me = this.settings.getModelEffects().get(index);
		if (me.getFactors() != null)
			result = me.getFactors().get(0).intValue();
		else if (me.getCovariates() != null) {
			result = me.getCovariates().get(0).intValue();
		}

		return result;
	}

	/**
	 * Returns the first effect whose first factor, or first covariate when it has no factor list,
	 * is the given variable, or -1.
	 */
	private int indexFromVarToEffect(int index) {
		int result = -1;

		List<ModelEffect> modelEffect = this.settings.getModelEffects();
		for (int i = 0; i < modelEffect.size(); i++) {
			if (modelEffect.get(i).getFactors() != null) {
				if (modelEffect.get(i).getFactors().get(0).intValue() == index) {
					result = i;
					break;
				}
			} else if (modelEffect.get(i).getCovariates() != null) {
				if (modelEffect.get(i).getCovariates().get(0).intValue() == index) {
					result = i;
					break;
				}
			}
		}

		return result;
	}

	public void setContainerService(ContainerService containerService) {
		this.containerService = containerService;
	}

	/**
	 * Applies the result of a plain lambda or distribution and link job. Any of the three lambdas
	 * that is not missing is stored in settings and parameters and ends the run. A selected
	 * combination is applied to settings together with the dispersion and intercept rules, and
	 * becomes the optimum.
	 */
	public void getMultipleADMMResults(DirectorExecutionResults results) {

		if (this.jobType.equals(MapReduceJob.ADMM_LAMBDA_SELECTION)) {
			lambdaSelect.postAnalyze(results);
			double[] lambdaList = this.lambdaSelect.getLambda();
			
			if (!MissingValue.isMissing(lambdaList[0])) {
				settings.getADMMSettings().setPenaltyParamLambda(lambdaList[0]);
				this.parameters.setParameter(Parameter.makeRealParam("lambda", lambdaList[0]));
				this.finish = true;
			}
			if (!MissingValue.isMissing(lambdaList[1])) {
				settings.getADMMSettings().setPenaltyParamLambda1(lambdaList[1]);
				this.parameters.setParameter(Parameter.makeRealParam("lambda1", lambdaList[1]));
				this.finish = true;
			}
			if (!MissingValue.isMissing(lambdaList[2])) {
				settings.getADMMSettings().setPenaltyParamLambda2(lambdaList[2]);
				this.parameters.setParameter(Parameter.makeRealParam("lambda2", lambdaList[2]));
				this.finish = true;
			}
			
		} else if (this.jobType.equals(MapReduceJob.ADMM_DISTLINK_SELECTION)) {
			distLinkSelect.postAnalyze(results);
			DistLinkFuncComb distLinkComb = distLinkSelect.getDistLink();
			if (distLinkComb != null) {
				this.settings.setDistributionType(distLinkComb.getDistributionType());
				this.settings.setDistParam(distLinkComb.getDistParam());
				this.settings.setLinkFunctionType(distLinkComb.getLinkFunctionType());
				this.settings.setLinkParam(distLinkComb.getLinkParam());
				this.settings.setScaleParaFixedValue(distLinkComb.getFixedScaleParam());
				this.settings.setNegBinomAncParaEst(distLinkComb.getNegBinomAncParaEst());
				this.settings.setScaleParaEstType(distLinkComb.getScaleParaEstType());

				// The negative binomial ancillary parameter is estimated only under MLE.
				// Dispersion follows the same rule as afterConsume.
				if ((settings.getDistributionType() == DistributionType.NEG_BINOMIAL) && (settings.getNegBinomAncParaEst() == ScaleParaEstType.MLE))
					this.settings.setEstNegbinK(true);
				else
					this.settings.setEstNegbinK(false);

				if ((this.settings.getScaleParaEstType() == ScaleParaEstType.MLE) && ((this.settings.getDistributionType() == DistributionType.NORMAL)
						|| (this.settings.getDistributionType() == DistributionType.GAMMA) || (this.settings.getDistributionType() == DistributionType.TWEEDIE)
						|| (this.settings.getDistributionType() == DistributionType.INVERSE_GAUSS)))
					this.settings.setEstPhi(true);
				else
					this.settings.setEstPhi(false);

				if (distLinkComb.getDistributionType().equals(DistributionType.ORDINAL)) {
					this.settings.setInterceptUse(false);
				}
				optimDistLinkFunc = distLinkComb;
				optimASE = distLinkSelect.getMinASE();
				this.updateDistLinkFunc = true;
				this.finish = true;
			}
		}

	}

	/**
	 * Reads the container results. If several arrive, the last one wins, and the result is null if
	 * none arrives. The run is marked finished in both cases.
	 */
	public List<ModelEffect> getADMMVariableSelectResult(DirectorExecutionResults results) {
		List<ModelEffect> SelectedVariable = null;
		Iterator<DirectorExecutionResults.Result> it = results.iterator();
		while (it.hasNext()) {
			DirectorExecutionResults.Result result = it.next();
			if (result.getType() == DirectorExecutionResults.Result.ResultType.CONTAINER) {
				admmVarSelection.generateVariableSelectionResults(result);
				SelectedVariable = admmVarSelection.generateOutputEffects();
			}
		}

		this.finish = true;
		return SelectedVariable;
	}

	/**
	 * Passes the results to the warm selection process. Only when it reports finished are its
	 * non-missing lambdas applied and its best estimates and minimum ASE taken. Otherwise null is
	 * returned.
	 */
	public Tuple2<List<Double>, CCBitSet> getLambdaWarmSelectionResult(DirectorExecutionResults results) {
		Tuple2<List<Double>, CCBitSet> optimParams;

		lambdaWarmSelect.generateLambdaWarmSelectionResult(results);
		optimParams = null;

		if (lambdaWarmSelect.isFinish()) {

			this.finish = true;

			double[] lambdaList = lambdaWarmSelect.getLambda();
			if (!MissingValue.isMissing(lambdaList[0])) {
				settings.getADMMSettings().setPenaltyParamLambda(lambdaList[0]);
				this.parameters.setParameter(Parameter.makeRealParam("lambda", lambdaList[0]));
			}
			if (!MissingValue.isMissing(lambdaList[1])) {
				settings.getADMMSettings().setPenaltyParamLambda1(lambdaList[1]);
				this.parameters.setParameter(Parameter.makeRealParam("lambda1", lambdaList[1]));
			}
			if (!MissingValue.isMissing(lambdaList[2])) {
				settings.getADMMSettings().setPenaltyParamLambda2(lambdaList[2]);
				this.parameters.setParameter(Parameter.makeRealParam("lambda2", lambdaList[2]));
			}
			optimParams = lambdaWarmSelect.getOptimEstimatedParams();
			
			minLambdaASE = lambdaWarmSelect.getMinASE();
		}

		return optimParams;
	}

	/**
	 * Advances the ADMM auto run by one step and returns whether this step produced its result.
	 * The first lambda pass leads to distribution and link selection. A second lambda pass, after
	 * the combination changed, leads to variable selection, which ends the run.
	 */
	public boolean getADMMAutoSelectionResult(DirectorExecutionResults results) {
		boolean finishStep = false;

		admmAutoSelection.postAnalyze(results);

		// Once a lambda step finishes, starting values are no longer recomputed, and updateLambda
		// makes the next plan send the new penalties.
		if (admmAutoSelection.getStep() == AutoSelectionProcess.AutoSelectionStep.LambdaSelection) {
			isNeedComputeinitValues = false;
			double[] lambdaList = admmAutoSelection.getLambda();
			if (!MissingValue.isMissing(lambdaList[0])) {
				settings.getADMMSettings().setPenaltyParamLambda(lambdaList[0]);
				this.parameters.setParameter(Parameter.makeRealParam("lambda", lambdaList[0]));
				finishStep = true;
			}
			if (!MissingValue.isMissing(lambdaList[1])) {
				settings.getADMMSettings().setPenaltyParamLambda1(lambdaList[1]);
				this.parameters.setParameter(Parameter.makeRealParam("lambda1", lambdaList[1]));
				finishStep = true;
			}
			if (!MissingValue.isMissing(lambdaList[2])) {
				settings.getADMMSettings().setPenaltyParamLambda2(lambdaList[2]);
				this.parameters.setParameter(Parameter.makeRealParam("lambda2", lambdaList[2]));
				finishStep = true;
			}
			if (finishStep) {
				this.updateLambda = true;
				if (isReSelectLambda) {
					isNeedComputeinitValues = false;
					admmAutoSelection.setStep(AutoSelectionProcess.AutoSelectionStep.VariableSelection);
					minLambdaASE = admmAutoSelection.getMinASEForLambdaSelection();
				} else {
					admmAutoSelection.setStep(AutoSelectionProcess.AutoSelectionStep.DistLinkCombSelection);
					minLambdaASE = admmAutoSelection.getMinASEForLambdaSelection();
				}
			}

		} else if (admmAutoSelection.getStep() == AutoSelectionProcess.AutoSelectionStep.DistLinkCombSelection) {

			// Applies the chosen combination and effects. The run ends when penalties are
			// user-given, or when the choice keeps the distribution and link the lambdas were
			// tuned for. Otherwise lambda selection restarts for the new combination, with a new
			// design matrix if effects were dropped.
			Tuple2<DistLinkFuncComb, ArrayList<ModelEffect>> distLinkEffect = admmAutoSelection.getDistLinkEffectSelected();
			if (distLinkEffect != null) {
				DistLinkFuncComb distLinkComb = distLinkEffect.first;
				this.settings.setDistributionType(distLinkComb.getDistributionType());
				this.settings.setDistParam(distLinkComb.getDistParam());
				this.settings.setLinkFunctionType(distLinkComb.getLinkFunctionType());
				this.settings.setLinkParam(distLinkComb.getLinkParam());
				this.settings.setScaleParaFixedValue(distLinkComb.getFixedScaleParam());
				this.settings.setNegBinomAncParaEst(distLinkComb.getNegBinomAncParaEst());
				this.settings.setScaleParaEstType(distLinkComb.getScaleParaEstType());
				parseSettingsToParameter(this.parameters);
				
				// Fewer returned effects than current ones means effects were dropped, so the
				// design matrix must be rebuilt from a fresh pass.
				boolean isMESelected = false;
				if (settings.getModelEffects().size() > distLinkEffect.second.size()) {
					isMESelected = true;
				}
				settings.setModelEffects(distLinkEffect.second);
				parseEffectsToParameter();

				if (distLinkComb.getDistributionType().equals(DistributionType.ORDINAL)) {
					this.settings.setInterceptUse(false);
				}
				optimDistLinkFunc = distLinkComb;
				this.updateDistLinkFunc = true;
				
				if (settings.getADMMSettings().getUserSpecPenaltyParams()) {
					admmAutoSelection.setStep(AutoSelectionProcess.AutoSelectionStep.Finish);
					this.finish = true;
				} else if (distLinkComb.getDistributionType().equals(distLinkCombInRules.getDistributionType())
						&& distLinkComb.getLinkFunctionType().equals(distLinkCombInRules.getLinkFunctionType())) {
					admmAutoSelection.setStep(AutoSelectionProcess.AutoSelectionStep.Finish);
					this.finish = true;
				} else {
					if (isMESelected) {
						ModelPreMRResult result = new ModelPreMRResult(settings, varList);
						
						result.updateForIterator(new GLEFilterRecordIterator(recordChannel.getRecordIterator(), varList, settings));
						designMatrix = createDesignMatrix(result.getFindAllParams().getTables());
						admmAutoSelection.setDesignMatrix(designMatrix);
					}
					admmAutoSelection.setStep(AutoSelectionProcess.AutoSelectionStep.LambdaSelection);
					admmAutoSelection.reStartLambdaSelect();
					updateLambda = false;
					isReSelectLambda = true;
					isNeedComputeinitValues = true;
					
					// A model with no parameters left needs no new lambda search, so the run ends.
					if (admmUtils.getNumOfParams(settings.isIntercept(), settings.getDistributionType(), 
							designMatrix.getNFixedParameters(), varList.getTarget().getEncoder().getNumOfCategories(),
							settings.getNegBinomAncParaEst(), settings.getScaleParaEstType()) == 0) {
						admmAutoSelection.setStep(AutoSelectionProcess.AutoSelectionStep.Finish);
						this.finish = true;
					}	
				}
				optimASE = admmAutoSelection.getMinASEForModelSelection();
				finishStep = true;
			}

		} else if (admmAutoSelection.getStep() == AutoSelectionProcess.AutoSelectionStep.LambdaSelection) {
			double[] lambdaList = admmAutoSelection.getLambda();
			if (!MissingValue.isMissing(lambdaList[0])) {
				settings.getADMMSettings().setPenaltyParamLambda(lambdaList[0]);
				this.parameters.setParameter(Parameter.makeRealParam("lambda", lambdaList[0]));
				finishStep = true;
			}
			if (!MissingValue.isMissing(lambdaList[1])) {
				settings.getADMMSettings().setPenaltyParamLambda1(lambdaList[1]);
				this.parameters.setParameter(Parameter.makeRealParam("lambda1", lambdaList[1]));
				finishStep = true;
			}
			if (!MissingValue.isMissing(lambdaList[2])) {
				settings.getADMMSettings().setPenaltyParamLambda2(lambdaList[2]);
				this.parameters.setParameter(Parameter.makeRealParam("lambda2", lambdaList[2]));
				finishStep = true;
			}
			if (finishStep) {
				this.updateLambda = true;
				admmAutoSelection.setStep(AutoSelectionProcess.AutoSelectionStep.VariableSelection);
			}

		} else if (admmAutoSelection.getStep() == AutoSelectionProcess.AutoSelectionStep.VariableSelection) {
			// Only LASSO and elastic net replace the effect list with the selected effects. Then
			// the run finishes.
			ArrayList<ModelEffect> selectedVariables = admmAutoSelection.getSelectedEffects();
			VariableSelectionMethod method = settings.getADMMSettings().getVariableSelectionMethod();
			if (method.equals(VariableSelectionMethod.LASSO) || method.equals(VariableSelectionMethod.ELASTIC_NET)) {
				settings.setModelEffects(selectedVariables);
				parseEffectsToParameter();
			}

			finishStep = true;
			admmAutoSelection.setStep(AutoSelectionProcess.AutoSelectionStep.Finish);
			this.finish = true;
		}

		return finishStep;
	}

	/**
	 * Builds the design matrix from the preparation tables and keeps the Tweedie helper of the
	 * same pass, so the ADMM shared data uses both.
	 */
	public void createDesignMatrix(ModelSelectPreMRResult mrResult) {

		designMatrix = createDesignMatrix(mrResult.getFindAllParams().getTables());
		tweedieHelper = mrResult.getTweedieHelper();
	}

	/**
	 * Without LASSO or elastic net, the grid runs from exp(-10) to exp(20). LASSO finds its
	 * largest lambda from a pass over the data and uses one point when that is at most exp(-10).
	 * Elastic net builds lambda1 and lambda2 pairs for four mixing values.
	 */
	private void generateLambdaList() {
		double maxLambda = -1;
		
		VariableSelectionMethod varSelectMethod = settings.getADMMSettings().getVariableSelectionMethod();
		if (!varSelectMethod.equals(VariableSelectionMethod.LASSO) && !varSelectMethod.equals(VariableSelectionMethod.ELASTIC_NET)) {
			maxLambda = java.lang.Math.exp(20);
			
			int numOfSearchPoints = settings.getADMMSettings().getNumOfLambdaSearchPoints();
			LambdaSearchPoints lambdaSearchPoints = new LambdaSearchPoints(numOfSearchPoints, java.lang.Math.exp(-10), maxLambda);
			
			lambdaList = lambdaSearchPoints.getLambdaSearchPoints();
		}
		else {
			
			double tgtMeanCon = Double.NaN;
			int catNum = designMatrix.getDepVarsCategories()[0];
			double[] tgtMeanCat = new double[catNum];
			// Nominal and ordinal targets use per-category means, count divided by total
			// frequency. Every other level, flag included, uses the target sum divided by total
			// frequency.
			if (tgtMeasureLevel.equals(MeasureLevel.Nominal) || tgtMeasureLevel.equals(MeasureLevel.Ordinal)) {
				for (int i = 0; i < catNum; i++) {
					tgtMeanCat[i] = targetDistCount.getDistCounts()[i] / totalFreq;
				}
			}
			else {
				tgtMeanCon = targetSum / totalFreq;
			}
			
			LambdaSelectionSupport lambdaSupport = new LambdaSelectionSupport(settings, designMatrix, tgtMeanCon, tgtMeanCat);
			
			FilterRecordIterator filterIterator = new GLEFilterRecordIterator(
					recordChannel.getRecordIterator(), varList, settings, true, totalFreq, targetDistCount == null ? null : targetDistCount.getDistCounts(), true);

			while (filterIterator.hasNext()) {
				lambdaSupport.update(filterIterator.next());
			}
			
			if (varSelectMethod.equals(VariableSelectionMethod.LASSO)) {
				maxLambda = lambdaSupport.getMaxLambdaForL1();
				
				if (maxLambda <= java.lang.Math.exp(-10)) {
					lambdaList = new double[1];
					lambdaList[0] = maxLambda;
				} else {
					
					int numOfSearchPoints = settings.getADMMSettings().getNumOfLambdaSearchPoints();
					LambdaSearchPoints lambdaSearchPoints = new LambdaSearchPoints(numOfSearchPoints, java.lang.Math.exp(-10), maxLambda);
					
					lambdaList = lambdaSearchPoints.getLambdaSearchPoints();
				}
			}
			else if (varSelectMethod.equals(VariableSelectionMethod.ELASTIC_NET)) {
				double[] alpa = {0.2, 0.4, 0.6, 0.8};
				int numOfSearchPoints = settings.getADMMSettings().getNumOfLambdaSearchPoints();
				lambda1Lambda2List = lambdaSupport.getSearchPointsForL1PlusL2(numOfSearchPoints, java.lang.Math.exp(-10), alpa);
			}
		}
		
	}
	
	/**
	 * Searches pairs of main effects for interactions and appends each one found, with a covariate
	 * part for continuous variables and a factor part for categorical ones. When any are found,
	 * the preparation pass reruns and the design matrix, tables and Tweedie helper are replaced.
	 * The scale settings saved first are written back at the end.
	 */
	private void conductTwoWay() {

		// Negative binomial keeps its scale choice in the ancillary setting, so that setting is
		// saved instead of the scale type.
		if (this.settings.getDistributionType().equals(DistributionType.NEG_BINOMIAL))
			this.scaleType = this.settings.getNegBinomAncParaEst();
		else
			this.scaleType = this.settings.getScaleParaEstType();
		this.scaleParam = this.settings.getScaleParaFixedValue();

		prepareForTwoWay();

		twoWayStrategy = new TwoWayTestPairSearchStrategyProcess(varList, mCov, numOfParam, pMax, m1, m2, totalFreq, targetDistCount, facInMainEffect, settings, designMatrix);
		twoWayStrategy.processTwoWaySearch(this.recordChannel);
		
		if (twoWayStrategy.getTwoWayEffectList().size() > 0) {
			
			for (TwoWayEffect interact : twoWayStrategy.getTwoWayEffectList()) {
				ModelEffect me = new ModelEffect();

				MeasureLevel measureLevel = this.varList.getVar(indexFromEffectToVar(interact
						.getFristIndex())).getMeasureLevel();
				if (measureLevel.equals(MeasureLevel.Continuous)) {
					me.addCovariate(indexFromEffectToVar(interact.getFristIndex()));
				} else if (measureLevel.equals(MeasureLevel.Flag) || 
						measureLevel.equals(MeasureLevel.Nominal) 
						|| measureLevel.equals(MeasureLevel.Ordinal)) {
					me.addNewFactor(indexFromEffectToVar(interact.getFristIndex()));
				}
				
				measureLevel = this.varList.getVar(indexFromEffectToVar(interact
						.getSecondIndex())).getMeasureLevel();
				if (measureLevel.equals(MeasureLevel.Continuous)) {
					me.addCovariate(indexFromEffectToVar(interact.getSecondIndex()));
				} else if (measureLevel.equals(MeasureLevel.Flag) || 
						measureLevel.equals(MeasureLevel.Nominal) 
						|| measureLevel.equals(MeasureLevel.Ordinal)) {
					me.addNewFactor(indexFromEffectToVar(interact.getSecondIndex()));
				}

				ArrayList<Integer> pair = new ArrayList<Integer>();
				pair.add(indexFromEffectToVar(interact.getFristIndex()));
				pair.add(indexFromEffectToVar(interact.getSecondIndex()));

				me.setVarsIndicesForTheEffectInSetting(pair);
				this.settings.getModelEffects().add(me);
			}
			
			ModelSelectPreMRResult mrResult = new ModelSelectPreMRResult(this.settings, this.varList);
			mrResult.processRecordChannel(this.recordChannel);
			designMatrix = createDesignMatrix(mrResult.getFindAllParams().getTables());
			tables = mrResult.getFindAllParams().getTables();
			tweedieHelper = mrResult.getTweedieHelper();
		}

		if (this.settings.getDistributionType().equals(DistributionType.NEG_BINOMIAL))
			this.settings.setNegBinomAncParaEst(this.scaleType);
		else {
			this.settings.setScaleParaEstType(this.scaleType);
		}
		this.settings.setScaleParaFixedValue(this.scaleParam);
	}
	
	/**
	 * The step of the auto process, which getExecutionPlan creates in its first ADMM auto round.
	 */
	public AutoSelectionProcess.AutoSelectionStep getADMMAutoSelectionStep() {
		return this.admmAutoSelection.getStep();
	}
	
	public double getMinLambdaASE() {
		return this.minLambdaASE;
	}
	
	/**
	 * The ASE of the current optimum, whether it came from a build stage or an ADMM result.
	 */
	public double getMinModelASE() {
		return this.optimASE;
	}
}
