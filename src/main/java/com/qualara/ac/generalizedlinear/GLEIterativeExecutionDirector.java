/*
 * Builds a generalized linear model as a state machine that the framework drives one pass at a
 * time. getExecutionPlan hands out the plan for the current pass, and postAnalyze reads that
 * pass's merged result and moves to the next one. While stage is SELECTION, every pass is
 * delegated to a ModelSelectDirector; when it finishes, the chosen settings are written into the
 * parameters and parsed again. In BUILD the job runs MODEL_PREPARATION, then LINEAR_REGRESSION or
 * ESTIMATION, then POST_DEVIANCE_PEARSON, then POST_ESTIMATION; non-penalized ESTIMATION repeats
 * until the optimizer stops. The design matrix, preparation result, estimates and scale are kept
 * in fields from one pass to the next, and setDataModel must come before init because init parses
 * the settings from the input data model.
 */
package com.qualara.ac.generalizedlinear;

import com.qualara.ac.acbase.ACDirectorDescriptor;
import com.qualara.ac.acbase.parameter.MutableParameters;
import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.acbase.tuple.Tuple2;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmath.optimizer.common.ConverCrit;
import com.qualara.ac.acmath.optimizer.common.PassiveOptimizer;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.VarListHelper;
import com.qualara.ac.acregres.DesignMatrix;
import com.qualara.ac.acregres.DistributionType;
import com.qualara.ac.acregres.LinkFunctionType;
import com.qualara.ac.acregres.ModelEffect;
import com.qualara.ac.generalizedlinear.admm.base.ADMMUtils;
import com.qualara.ac.generalizedlinear.admm.mapper.ADMMSharedData;
import com.qualara.ac.generalizedlinear.base.DummySharedData;
import com.qualara.ac.generalizedlinear.base.GLEBaseDirector;
import com.qualara.ac.generalizedlinear.base.GLEConstants;
import com.qualara.ac.generalizedlinear.base.GLEDataModelHelper;
import com.qualara.ac.generalizedlinear.base.GLEDataRelatedWarningType;
import com.qualara.ac.generalizedlinear.base.GLEMRResult;
import com.qualara.ac.generalizedlinear.base.GLEMessageService;
import com.qualara.ac.generalizedlinear.base.GLEModelType;
import com.qualara.ac.generalizedlinear.base.GLEPlan;
import com.qualara.ac.generalizedlinear.base.GLEUtility;
import com.qualara.ac.generalizedlinear.base.MapReduceJob;
import com.qualara.ac.generalizedlinear.basefunctions.loglikefunctions.LogLikeTweedieHelper;
import com.qualara.ac.generalizedlinear.i18n.Messages;
import com.qualara.ac.generalizedlinear.linear.LinearRegMRResult;
import com.qualara.ac.generalizedlinear.model.GLEPostEstimationMRResult;
import com.qualara.ac.generalizedlinear.model.OutputStats;
import com.qualara.ac.generalizedlinear.modelpreparation.ModelPreMRResult;
import com.qualara.ac.generalizedlinear.modelselection.wrapper.ModelSelectDirector;
import com.qualara.ac.generalizedlinear.optimizer.GLEEstimationMRResult;
import com.qualara.ac.generalizedlinear.optimizer.GLEEstimationSharedData;
import com.qualara.ac.generalizedlinear.optimizer.GLEModelFitter;
import com.qualara.ac.generalizedlinear.optimizer.GLEOptAccumStats;
import com.qualara.ac.generalizedlinear.optimizer.GLEOptimizer;
import com.qualara.ac.generalizedlinear.output.ModelSelectionHistory;
import com.qualara.ac.generalizedlinear.settings.GLESettings;
import com.qualara.ac.generalizedlinear.settings.GLESupportedParameters;
import com.qualara.ac.generalizedlinear.settings.ScaleParaEstType;
import com.qualara.ac.generalizedlinear.settings.SettingParser;
import com.qualara.ac.generalizedlinear.settings.VariableSelectionMethod;
import com.qualara.analyticframework.api.container.ContainerService;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.parameters.ParamValue;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.parameters.values.IntParamValue;
import com.qualara.analyticframework.api.parameters.values.ListParamValue;
import com.qualara.analyticframework.api.parameters.values.StringParamValue;
import com.qualara.analyticframework.api.parameters.values.StructParamValue;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.analyticframework.directorapi.ContainerProducerDirector;
import com.qualara.analyticframework.directorapi.ContainersResult;
import com.qualara.analyticframework.directorapi.DataModelConsumer;
import com.qualara.analyticframework.directorapi.DirectorContext;
import com.qualara.analyticframework.directorapi.DirectorDescriptor;
import com.qualara.analyticframework.directorapi.DirectorExecutionResults;
import com.qualara.analyticframework.directorapi.IterativeExecutionDirector;
import com.qualara.analyticframework.directorapi.plans.DelegateExecutionPlan;
import com.qualara.analyticframework.directorapi.plans.ExecutionPlan;
import com.qualara.datamodel.DataModel;
import com.qualara.math.matrix.DenseSymMatrix;
import com.qualara.math.statistics.CCBitSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Iterative director of the generalized linear engine (module and id "generalizedLinear"). It
 * builds a generalized linear model in map-reduce passes over the data:
 * <ol>
 * <li>when the distribution is not given, or variables are to be selected, model selection
 * ({@link ModelSelectDirector}) first chooses the distribution and link function (and the
 * effects) by the average squared error of the candidate models' predictions;</li>
 * <li>model preparation finds the parameters of the effects and the counts of the records;</li>
 * <li>estimation: least squares for a normal linear model, else maximum likelihood by
 * Newton-Raphson or Fisher scoring (with step halving), one pass per step;</li>
 * <li>the goodness of fit (deviance, Pearson chi-square) gives the scale where it is estimated
 * from them, and a last pass the log-likelihood and the information matrix at the final
 * estimates, whose inverse is the covariance matrix of the estimates.</li>
 * </ol>
 * It ends with the model's PMML and StatXML as output containers.
 */
public class GLEIterativeExecutionDirector implements IterativeExecutionDirector, DataModelConsumer,
		ContainerProducerDirector {

	private static final Logger log = Logger.getLogger(GLEIterativeExecutionDirector.class);

	/** relative tolerance of the pivots of redundant parameters in the covariance matrix */
	private static final double REDUNDANCY_TOL = 1.0e-10;

	/** outer iterations and tolerances of the ADMM run of the final penalized estimates */
	private static final int FINAL_ADMM_ITERATIONS = 2000;
	/**
	 * Used for both the absolute and the relative ADMM tolerance of the final penalized run.
	 */
	private static final double FINAL_ADMM_TOL = 1.0e-8;

	/**
	 * SELECTION lasts while the model-selection director runs its passes, BUILD covers the build
	 * jobs, and DONE follows export; finished() and getContainerChannel both test for DONE.
	 */
	private enum Stage {
		SELECTION, BUILD, DONE
	}

	private GLEMessageService messageServ = GLEMessageService.getIntance();
	private DirectorContext context = null;
	private ContainerService containerService = null;
	private MutableParameters parameters = null;
	private DataModel inputDataModel = null;
	private DataModel dataModel = null;
	private VarList varList = null;
	private GLESettings settings = null;
	/**
	 * Starts as BUILD; init moves it to SELECTION when the distribution is not set or variable
	 * selection is on.
	 */
	private Stage stage = Stage.BUILD;
	/**
	 * Stays MODEL_BUILD only when init finds neither distribution/link selection nor variable
	 * selection needed.
	 */
	private GLEModelType modelType = GLEModelType.MODEL_BUILD;
	/**
	 * Set only on the selection path in init; it is null when the model is built directly.
	 */
	private GLEBaseDirector selector = null;
	private ModelSelectionHistory history = null;
	/**
	 * UNKNOWN until init (or the end of model selection) sets MODEL_PREPARATION; each consume
	 * method then sets the job of the next pass.
	 */
	private MapReduceJob job = MapReduceJob.UNKNOWN;
	/**
	 * Result of the first build pass; it supplies the frequency and target counts for starting
	 * values, the Tweedie helper and the record counts of the output.
	 */
	private ModelPreMRResult preparation = null;
	/**
	 * Built in consumePreparation from the preparation's factor tables and shared with every later
	 * pass.
	 */
	private DesignMatrix designMatrix = null;
	/**
	 * Created only on the non-penalized, non-least-squares path, and reused across the repeated
	 * ESTIMATION passes.
	 */
	private GLEOptimizer optimizer = null;
	/**
	 * Stays (1, 1) unless the distribution is Tweedie, in which case consumePreparation recomputes
	 * it with findLU; every pass's shared data carries it.
	 */
	private Tuple2<Integer, Integer> jRange = new Tuple2<Integer, Integer>(1, 1);
	/**
	 * Set by one of the three consume methods; least squares leaves out the scale of a normal
	 * model, so this array can be one shorter than the count of estimated parameters.
	 */
	private double[] estimates = null;
	/** which estimates are not redundant */
	private boolean[] nonRedundantEst = new boolean[0];
	/**
	 * Stays 1.0 until finalScale sets it after the deviance/Pearson pass, so that pass still sees
	 * 1.0 in the least-squares case.
	 */
	private double scale = 1.0;
	/**
	 * Stays 0 for least squares and for the penalized run; only the optimizer path sets it.
	 */
	private int nIterations = 0;
	private ConverCrit stopReason = ConverCrit.ALL_CONVERGED;
	/**
	 * Goodness-of-fit result of the POST_DEVIANCE_PEARSON pass, read by finalScale and by the
	 * output.
	 */
	private GLEPostEstimationMRResult fit = null;
	/**
	 * Filled by export and wrapped by getContainerChannel once the stage is DONE.
	 */
	private List<ReadableContainer> outputContainers = new ArrayList<ReadableContainer>();
	/**
	 * Whether the plan of the current build job was handed out. The runner shows the director the
	 * results of each part of a parallel plan and then those of all parts; when model selection
	 * ends on a part, the later calls bring no build job's results.
	 */
	private boolean planPending = false;

	/**
	 * Builds a new descriptor on each call from the engine constants and supported parameters.
	 */
	@Override
	public DirectorDescriptor getDescriptor() {
		return new ACDirectorDescriptor(GLEConstants.MODULE_ID, GLEConstants.ITERATIVE_DIRECTOR_COMPONENT_ID,
				GLEConstants.ITERATIVE_DIRECTOR_COMPONENT_DESCRIPTION, GLESupportedParameters.getSupportedParameters());
	}

	@Override
	public void setDataModel(DataModel dataModel) {
		this.inputDataModel = dataModel;
	}

	@Override
	public void init(Parameters params, DirectorContext directorContext) {
		this.context = directorContext;
		this.containerService = directorContext.getContainerService();
		messageServ.setMessageService(directorContext.getMessageService());
		// The director writes its own entries into this parameter set (_useVarSelect, the selected
		// settings, jobType), and every plan is built from it.
		parameters = new MutableParameters(params);
		parseSettings();
		boolean useVarSelect = settings.getVarSelectSettings().getUseVariableSelection();
		// isPenalized reads this flag back; it is not changed after init, even though model
		// selection later turns off useVariableSelection.
		parameters.setParameter(Parameter.makeBoolParam("_useVarSelect", useVarSelect));
		// Distribution not set gives AUTO_DISTLINKFUNC_SELECTION with variable selection or
		// DISTLINKFUNC_SELECTION without; distribution set with variable selection gives
		// VARIABLE_SELECTION; otherwise the type stays MODEL_BUILD.
		if (!settings.getIsSetDist()) {
			modelType = useVarSelect ? GLEModelType.AUTO_DISTLINKFUNC_SELECTION : GLEModelType.DISTLINKFUNC_SELECTION;
		} else if (useVarSelect) {
			modelType = GLEModelType.VARIABLE_SELECTION;
		}
		if (modelType != GLEModelType.MODEL_BUILD) {
			// The selector gets the same settings, variable list and parameters, plus the original
			// data model and scale type, and runs its own passes until isFinish.
			ModelSelectDirector select = new ModelSelectDirector(settings, varList, modelType, parameters);
			select.setContainerService(containerService);
			select.setOrigDataModel(inputDataModel);
			select.setOrigScaleType(settings.getScaleParaEstType());
			select.setModelSelectType(modelType);
			select.init();
			selector = select;
			stage = Stage.SELECTION;
		} else {
			// Without selection the build begins at once with the preparation pass.
			job = MapReduceJob.MODEL_PREPARATION;
		}
	}

	/**
	 * Reads the variables and settings from the parameters and orders the categories of the
	 * target and the factors as the settings say.
	 */
	private void parseSettings() {
		// Runs again after selection, with the rewritten parameters, so varList, settings and
		// dataModel are all replaced to match the chosen model.
		varList = VarListHelper.createVarList(inputDataModel, parameters);
		settings = new SettingParser(varList, parameters, inputDataModel).parse();
		GLEDataModelHelper helper = new GLEDataModelHelper(settings);
		// The encoders are adjusted before the new data model is created, because that model is
		// built from this variable list.
		helper.adjustEncodersForVarList(varList);
		dataModel = helper.createNewDataModel(inputDataModel, varList);
	}

	@Override
	public ExecutionPlan getExecutionPlan() {
		// During selection the selector alone decides the plan.
		if (stage == Stage.SELECTION) {
			return selector.getExecutionPlan(parameters);
		}
		if (stage == Stage.DONE) {
			// Null once the model is exported, which matches finished() returning true.
			return null;
		}
		// Marks that one build result is due, so postAnalyze consumes each build plan exactly
		// once.
		planPending = true;
		MutableParameters jobParams = new MutableParameters(parameters);
		// The passes learn which job to run from this parameter; export removes it from the base
		// parameters before writing the model.
		jobParams.setParameter(Parameter.makeStringParam("jobType", job.name()));
		ACSerializable shared;
		switch (job) {
		case MODEL_PREPARATION:
			shared = new DummySharedData(0);
			break;
		case LINEAR_REGRESSION:
			shared = designMatrix;
			break;
		case ESTIMATION:
			// A penalized fit is handed to the ADMM director as a single delegated run rather than
			// as a GLEPlan pass.
			if (isPenalized()) {
				return penalizedEstimationPlan();
			}
			// Carries the design matrix, the parameter vectors the optimizer asks to have
			// evaluated, which statistics to accumulate, and the Tweedie series range.
			shared = new GLEEstimationSharedData(designMatrix, GLEModelFitter.requestedParams(settings, designMatrix, optimizer),
					optimizer.getAccumStatsIndicator(), jRange.first, jRange.second);
			break;
		default:
			// Reached for POST_DEVIANCE_PEARSON and POST_ESTIMATION; postSharedData may add scale
			// settings to jobParams.
			shared = postSharedData(jobParams);
		}
		return new GLEPlan(jobParams, varList, shared);
	}

	/**
	 * @return whether the model is estimated with the penalty of the variable selection method
	 *         (LASSO or elastic net), by ADMM
	 */
	private boolean isPenalized() {
		// True only when init recorded variable selection and the ADMM method is LASSO or elastic
		// net; any other method gives an unpenalized fit.
		Parameter useVarSelect = parameters.getParameter("_useVarSelect");
		VariableSelectionMethod method = settings.getADMMSettings().getVariableSelectionMethod();
		return useVarSelect != null && Boolean.TRUE.equals(useVarSelect.getValue().getRawValue())
				&& (method == VariableSelectionMethod.LASSO || method == VariableSelectionMethod.ELASTIC_NET);
	}

	/**
	 * The ADMM run that estimates the model with the chosen penalty over all records, this
	 * engine's mapper as its client.
	 */
	private ExecutionPlan penalizedEstimationPlan() {
		final ADMMUtils utils = new ADMMUtils();
		Tuple2<double[], CCBitSet> init = admmInitialValues();
		// The parameter count comes from the starting values, and the ADMM result is expected
		// under the named JSON output.
		final MutableParameters admmParams = utils.generateEstimateParameters(settings, parameters, init.first.length,
				init.first, init.second, "admmOutput_0.json");
		// The ordinal flag is passed on because the penalty setup treats an ordinal target
		// separately.
		utils.setParameters4Penalty(settings, admmParams, designMatrix, settings.getDistributionType() == DistributionType.ORDINAL);
		// the final estimates are solved closely: more outer iterations, tighter tolerances
		admmParams.setParameter(Parameter.makeIntParam("maxNumOfOuterIterations", FINAL_ADMM_ITERATIONS));
		admmParams.setParameter(Parameter.makeRealParam("epsilonAbs", FINAL_ADMM_TOL));
		admmParams.setParameter(Parameter.makeRealParam("epsilonRel", FINAL_ADMM_TOL));
		// The Tweedie bounds from preparation go into the shared data together with jRange, so the
		// ADMM mapper can evaluate the same likelihood.
		LogLikeTweedieHelper t = preparation.getTweedieHelper();
		final ACSerializable shared = new ADMMSharedData(designMatrix, false, preparation.getFreqCount(),
				preparation.getTargetDistCount().getDistCounts(), false, jRange.first, jRange.second, t.getMaxLogz(),
				t.getMinLogz(), t.getMaxj(), t.getMinj());
		// Delegates to module "admm", director "admm"; the input containers are generated from the
		// shared data whenever the runner asks for them.
		return new DelegateExecutionPlan() {
			@Override
			public String getModuleId() {
				return "admm";
			}

			@Override
			public String getDirectorId() {
				return "admm";
			}

			@Override
			public Parameters getParameters() {
				return admmParams;
			}

			@Override
			public ContainerChannel getInputContainers() {
				return utils.generateEstimateSharedData(shared, containerService);
			}
		};
	}

	/**
	 * The starting values of the engine, in ADMM's order (for a nominal target the categories of
	 * one parameter together).
	 */
	private Tuple2<double[], CCBitSet> admmInitialValues() {
		// Uses the same starting values as the optimizer path, then reorders them for a nominal
		// target.
		double[] init = GLEModelFitter.initialValues(settings, designMatrix, preparation.getFreqCount(),
				preparation.getTargetSum(), preparation.getTargetSumSq(), preparation.getTargetDistCount().getDistCounts());
		init = reorderNominal(init, true);
		// Every bit is set, one per starting value, so the ADMM run is given no parameter in
		// advance as redundant.
		CCBitSet redun = new CCBitSet(init.length);
		for (int i = 0; i < init.length; i++) {
			redun.set(i, true);
		}
		return new Tuple2<double[], CCBitSet>(init, redun);
	}

	/**
	 * Turns the estimates of a nominal target from the engine's order (one block per category)
	 * into ADMM's (the categories of one parameter together), or back.
	 */
	private double[] reorderNominal(double[] values, boolean toADMM) {
		// Any target that is not nominal already has one value per parameter, so the same array is
		// returned.
		if (settings.getDistributionType() != DistributionType.NOMINAL) {
			return values;
		}
		// p is the number of fixed parameters and c is the target's category count minus one. With
		// p = 2 and c = 3, engine index k*p+i = 1 (i = 1, k = 0) moves to ADMM index i*c+k = 3.
		int p = designMatrix.getNFixedParameters();
		int c = designMatrix.getDepVarsCategories()[0] - 1;
		double[] out = new double[values.length];
		for (int i = 0; i < p; i++) {
			for (int k = 0; k < c; k++) {
				if (toADMM) {
					out[i * c + k] = values[k * p + i];
				} else {
					out[k * p + i] = values[i * c + k];
				}
			}
		}
		return out;
	}

	/**
	 * The shared data of the passes after estimation: the final estimates, with the scale (or
	 * ancillary parameter) at its estimate; where it is not estimated with the regression
	 * parameters the pass takes it as fixed.
	 */
	private ACSerializable postSharedData(MutableParameters jobParams) {
		// nEst counts the regression parameters plus, where present, the scale or ancillary
		// parameter.
		int nEst = GLEModelFitter.numOfEstParams(settings, designMatrix);
		double[] params;
		// For example, 3 least-squares betas with nEst = 4 become [b0, b1, b2, scale].
		if (estimates.length < nEst) {
			// least squares leaves the scale of a normal model out of its estimates
			params = new double[nEst];
			System.arraycopy(estimates, 0, params, 0, estimates.length);
			params[nEst - 1] = scale;
		} else {
			// In every other case the estimates are converted into the optimizer's accumulation
			// layout.
			params = GLEModelFitter.toAccumParams(settings, designMatrix, estimates);
		}
		// Only the final pass fixes the scale, and only when it was not estimated with the
		// regression parameters; this way the information matrix is computed at the final scale.
		if (job == MapReduceJob.POST_ESTIMATION && !GLEModelFitter.hasAncillary(settings)) {
			if (settings.getDistributionType() == DistributionType.NEG_BINOMIAL) {
				jobParams.setParameter(Parameter.makeRealParam("negBinomAncFixedVal", scale));
			} else if (usesScale()) {
				jobParams.setParameter(Parameter.makeStringParam("scaleParaEst", ScaleParaEstType.FIXED.name()));
				jobParams.setParameter(Parameter.makeRealParam("scaleParaFixedValue", scale));
			}
		}
		// One parameter vector is evaluated, with the design matrix and the Tweedie range.
		return new GLEEstimationSharedData(designMatrix, Collections.singletonList(params), 2, jRange.first, jRange.second);
	}

	/**
	 * @return whether the distribution has a scale parameter (normal, gamma, inverse Gaussian,
	 *         Tweedie)
	 */
	private boolean usesScale() {
		// Decides whether finalScale derives the scale from the fit and whether the output reports
		// it as estimated.
		DistributionType dist = settings.getDistributionType();
		return dist == DistributionType.NORMAL || dist == DistributionType.GAMMA || dist == DistributionType.INVERSE_GAUSS
				|| dist == DistributionType.TWEEDIE;
	}

	@Override
	public DirectorExecutionResults postAnalyze(DirectorExecutionResults results) {
		// Always returns an empty result set; any output is delivered through getContainerChannel.
		if (stage == Stage.SELECTION) {
			postAnalyzeSelection(results);
		} else if (stage == Stage.BUILD && planPending) {
			planPending = false;
			postAnalyzeBuild(results);
		}
		return new DirectorExecutionResults();
	}

	private void postAnalyzeSelection(DirectorExecutionResults results) {
		ModelSelectDirector select = (ModelSelectDirector) selector;
		// The ADMM selection jobs each have their own result reader, and every other selection job
		// goes through the generic finalizer.
		switch (selector.getMapReduceJob()) {
		case ADMM_LAMBDA_SELECTION:
		case ADMM_DISTLINK_SELECTION:
			select.getMultipleADMMResults(results);
			break;
		case ADMM_VARIABLE_SELECTION:
			List<ModelEffect> effects = select.getADMMVariableSelectResult(results);
			// A null result leaves the current effects as they are.
			if (effects != null) {
				settings.setModelEffects(new ArrayList<ModelEffect>(effects));
			}
			break;
		case ADMM_LAMBDA_WARM_SELECTION:
			select.getLambdaWarmSelectionResult(results);
			break;
		case ADMM_AUTO_SELECTION:
			select.getADMMAutoSelectionResult(results);
			break;
		default:
			ACSerializable finalizerResult = selector.createFinalizerResult();
			selector.beforeConsume(results, finalizerResult);
			selector.consumeMRResults(finalizerResult);
		}
		// After the selector's last pass: keep its history, adjust its effects when the case count
		// is above the sample threshold, write the chosen settings, parse them again and start the
		// build with preparation.
		if (selector.isFinish()) {
			selector.afterConsume();
			history = select.getHistory();
			if (select.getCaseCount() > selector.getSettings().getVarSelectSettings().getSampleThres()) {
				select.adjustEffectInHistory(history);
			}
			writeSelectedSettings(selector.getSettings(), selector.getVarList());
			parseSettings();
			stage = Stage.BUILD;
			job = MapReduceJob.MODEL_PREPARATION;
		}
	}

	/**
	 * Writes the distribution, link function, scale settings and effects model selection chose
	 * into the parameters, from which the build's passes read them.
	 */
	private void writeSelectedSettings(GLESettings selected, VarList selectedVars) {
		DistributionType dist = selected.getDistributionType();
		// Both nominal and ordinal targets are written as the MULTINOMIAL distribution.
		String distName = dist == DistributionType.NOMINAL || dist == DistributionType.ORDINAL ? "MULTINOMIAL" : dist.name();
		parameters.setParameter(Parameter.makeStringParam("distribution", distName));
		parameters.setParameter(Parameter.makeStringParam("linkFunction", selected.getLinkFunctionType().name()));
		parameters.setParameter(Parameter.makeRealParam("linkParam", selected.getLinkParam()));
		if (selected.getScaleParaEstType() != null) {
			parameters.setParameter(Parameter.makeStringParam("scaleParaEst", selected.getScaleParaEstType().name()));
		}
		// The fixed scale value is always written, even when the estimation type is null.
		parameters.setParameter(Parameter.makeRealParam("scaleParaFixedValue", selected.getScaleParaFixedValue()));
		// The distribution parameter goes into the Tweedie power or the negative binomial
		// ancillary value, depending on the distribution.
		if (dist == DistributionType.TWEEDIE) {
			parameters.setParameter(Parameter.makeRealParam("tweedieParam", selected.getDistParam()));
		} else if (dist == DistributionType.NEG_BINOMIAL) {
			parameters.setParameter(Parameter.makeRealParam("negBinomAncFixedVal", selected.getDistParam()));
			if (selected.getNegBinomAncParaEst() != null) {
				parameters.setParameter(Parameter.makeStringParam("negBinomAncParaEst", selected.getNegBinomAncParaEst().name()));
			}
		}
		// Turned off so that parsing the settings again does not ask for variable selection.
		parameters.setParameter(Parameter.makeBoolParam("useVariableSelection", false));
		parameters.setParameter(effectsParameter(selected.getModelEffects(), selectedVars));
	}

	/**
	 * @return the "effects" parameter of the effects: for each its fields (factors, then
	 *         covariates as often as their multiplicity) with their nesting levels
	 */
	static Parameter effectsParameter(List<ModelEffect> effects, VarList vars) {
		// Example: factors A (level 0) and B (level 1) with covariate X of multiplicity 2 give
		// fields [A, B, X, X] and levels [0, 1, 1, 1]. Covariates take the last factor's level, or
		// 0 when there are no factors.
		List<ParamValue> list = new ArrayList<ParamValue>();
		for (ModelEffect me : effects) {
			List<ParamValue> fields = new ArrayList<ParamValue>();
			List<ParamValue> levels = new ArrayList<ParamValue>();
			int lastLevel = 0;
			if (me.getFactors() != null) {
				for (int i = 0; i < me.getFactors().size(); i++) {
					fields.add(new StringParamValue(vars.getVar(me.getFactors().get(i)).getName()));
					lastLevel = me.getFactorNestLevels().get(i);
					levels.add(new IntParamValue(lastLevel));
				}
			}
			if (me.getCovariates() != null) {
				for (int c : me.getCovariates()) {
					for (int k = 0; k < me.getCovariateMult(c); k++) {
						fields.add(new StringParamValue(vars.getVar(c).getName()));
						levels.add(new IntParamValue(lastLevel));
					}
				}
			}
			list.add(new StructParamValue(new Parameter("fields", new ListParamValue(fields)),
					new Parameter("nestingLevels", new ListParamValue(levels))));
		}
		return new Parameter("effects", new ListParamValue(list));
	}

	/**
	 * Reads the merged result of a pass (the first data result) into an object of the class.
	 */
	private static <T extends GLEMRResult> T readResult(DirectorExecutionResults results, Class<T> cls) {
		// Skips results that are not data and data results with no records, and reads only the
		// first record of the first data result that has one.
		Iterator<DirectorExecutionResults.Result> it = results.iterator();
		while (it.hasNext()) {
			DirectorExecutionResults.Result result = it.next();
			if (result.getType() != DirectorExecutionResults.Result.ResultType.DATA) {
				continue;
			}
			RecordIterator records = com.qualara.ac.acbase.RecordChannelHelper
					.filterOutCustomRecordIteratorMultiChunks(result.asRecordChannel().getRecordIterator());
			if (records.hasNext()) {
				return ACSerializationUtils.readObject(cls, records.next());
			}
		}
		// Throws when no data result holds a record.
		throw new ACException(ACMessages.RECORD_CHANNEL_ERROR);
	}

	private void postAnalyzeBuild(DirectorExecutionResults results) {
		// Each case stores its result and sets the next job; in the non-penalized ESTIMATION case
		// the job stays the same until the optimizer stops.
		switch (job) {
		case MODEL_PREPARATION:
			consumePreparation(readResult(results, ModelPreMRResult.class));
			break;
		case LINEAR_REGRESSION:
			consumeLinearRegression(readResult(results, LinearRegMRResult.class));
			break;
		case ESTIMATION:
			if (isPenalized()) {
				consumePenalizedEstimation(results);
			} else {
				consumeEstimation(readResult(results, GLEEstimationMRResult.class));
			}
			break;
		case POST_DEVIANCE_PEARSON:
			// The scale is fixed here, between the two post-estimation passes, so the final pass
			// runs at the final scale.
			fit = readResult(results, GLEPostEstimationMRResult.class);
			scale = finalScale();
			job = MapReduceJob.POST_ESTIMATION;
			break;
		case POST_ESTIMATION:
			consumePostEstimation(readResult(results, GLEEstimationMRResult.class));
			break;
		default:
			break;
		}
	}

	private void consumePreparation(ModelPreMRResult prep) {
		// Stored before the check, then a frequency count of zero or below stops the build with
		// NO_VALID_RECORDS.
		preparation = prep;
		if (prep.getFreqCount() <= 0) {
			throw new ACException(Messages.NO_VALID_RECORDS);
		}
		// Sends one RECORDS_DROPPED warning for each warning type the pass reported.
		for (GLEDataRelatedWarningType warning : prep.getWarnings()) {
			messageServ.sendWarningMessage(Messages.RECORDS_DROPPED, warning.name());
		}
		designMatrix = new DesignMatrix(settings);
		// The design has one dependent variable with its encoder's category count, and the
		// parameters can only be created after the factor tables are set.
		designMatrix.setDepVars(new int[] { settings.getDependent() },
				new int[] { varList.getVar(settings.getDependent()).getEncoder().getNumOfCategories() });
		designMatrix.setFactorTables(prep.getFindAllParams().getTables());
		designMatrix.createParameters();
		LogLikeTweedieHelper tweedie = prep.getTweedieHelper();
		if (settings.getDistributionType() == DistributionType.TWEEDIE) {
			// The starting scale is the fixed value when the scale is fixed and 1.0 otherwise; the
			// observed largest and smallest j are widened by a factor of 1000 each way before
			// findLU.
			double phi0 = settings.getScaleParaEstType() == ScaleParaEstType.FIXED ? settings.getScaleParaFixedValue() : 1.0;
			jRange = LogLikeTweedieHelper.findLU(tweedie.getMaxLogz(), tweedie.getMinLogz(), tweedie.getMaxj() * 1.0e3,
					tweedie.getMinj() * 1.0e-3, phi0, settings.getDistParam());
		}
		// The penalized check comes first, so a penalized normal identity model goes to ADMM and
		// not to least squares.
		if (isPenalized()) {
			job = MapReduceJob.ESTIMATION;
		} else if (isLinearRegression()) {
			job = MapReduceJob.LINEAR_REGRESSION;
		} else {
			optimizer = GLEModelFitter.newOptimizer(settings, designMatrix);
			optimizer.initialize(GLEModelFitter.initialValues(settings, designMatrix, prep.getFreqCount(), prep.getTargetSum(),
					prep.getTargetSumSq(), prep.getTargetDistCount().getDistCounts()));
			job = MapReduceJob.ESTIMATION;
		}
	}

	/**
	 * @return whether the model is a normal linear regression, estimated by least squares
	 */
	private boolean isLinearRegression() {
		// Least squares is used only for a normal distribution with identity link, a negative
		// offset field index and no non-negative regression.
		return settings.getDistributionType() == DistributionType.NORMAL
				&& settings.getLinkFunctionType() == LinkFunctionType.IDENTITY && settings.getOffsetField() < 0
				&& !settings.getNonNegRegression();
	}

	private void consumeLinearRegression(LinearRegMRResult lr) {
		// Must run before the betas and the redundancy flags are read.
		lr.computeAfterMR();
		estimates = lr.getBeta();
		nonRedundantEst = new boolean[estimates.length];
		for (int i = 0; i < estimates.length; i++) {
			nonRedundantEst[i] = lr.getNonRedundant().get(i);
		}
		nIterations = 0;
		stopReason = ConverCrit.ALL_CONVERGED;
		job = MapReduceJob.POST_DEVIANCE_PEARSON;
	}

	private void consumeEstimation(GLEEstimationMRResult result) {
		GLEOptAccumStats stats = result.getStats();
		// Returns true once the optimizer stops; until then the job stays ESTIMATION, so the next
		// plan evaluates the optimizer's newly requested parameters.
		boolean stopped = optimizer.processAccumStats(stats, GLEModelFitter.hasAncillary(settings));
		if (optimizer.getState() == PassiveOptimizer.OptimState.Invalid) {
			throw new ACException(ACMessages.INTERNAL_ERROR, "optimizer");
		}
		if (stopped) {
			estimates = optimizer.getEstParams().clone();
			nonRedundantEst = new boolean[estimates.length];
			for (int i = 0; i < estimates.length; i++) {
				// A parameter counts as redundant when its diagonal entry in the Hessian's
				// generalized inverse is not positive.
				nonRedundantEst[i] = optimizer.getHessianGI().getElem(i, i) > 0.0;
			}
			nIterations = optimizer.getNIterations();
			stopReason = optimizer.getStopReason();
			warnStop(stopReason);
			job = MapReduceJob.POST_DEVIANCE_PEARSON;
		}
	}

	private void consumePenalizedEstimation(DirectorExecutionResults results) {
		ADMMUtils utils = new ADMMUtils();
		List<Double> read = null;
		Iterator<DirectorExecutionResults.Result> it = results.iterator();
		// Stops at the first result from which ADMM estimates can be read.
		while (it.hasNext() && read == null) {
			read = utils.readEstimates(it.next());
		}
		if (read == null) {
			throw new ACException(ACMessages.JSON_NOT_EXISTING);
		}
		double[] values = new double[read.size()];
		for (int i = 0; i < values.length; i++) {
			values[i] = read.get(i);
		}
		// Returns the estimates to the engine's order; every one of them is marked non-redundant.
		estimates = reorderNominal(values, false);
		nonRedundantEst = new boolean[estimates.length];
		java.util.Arrays.fill(nonRedundantEst, true);
		stopReason = ConverCrit.ALL_CONVERGED;
		job = MapReduceJob.POST_DEVIANCE_PEARSON;
	}

	private void warnStop(ConverCrit reason) {
		switch (reason) {
		case MAX_ITERATIONS:
			messageServ.sendWarningMessage(Messages.MAX_ITERATIONS_REACHED, Integer.valueOf(nIterations));
			break;
		case MAX_STEPHALVING:
			messageServ.sendWarningMessage(Messages.MAX_STEPHALVING_REACHED, Integer.valueOf(nIterations));
			break;
		case COMPLETE_SEPARATION:
		case QUASI_SEPARATION:
			// Separation is reported only when the model has effects.
			if (!designMatrix.getModelEffects().isEmpty()) {
				messageServ.sendWarningMessage(Messages.SEPARATION_DETECTED, reason.name());
			}
			break;
		case REDUNDANT_HESSIAN:
			messageServ.sendWarningMessage(Messages.REDUNDANT_HESSIAN);
			break;
		default:
			break;
		}
	}

	/**
	 * The final scale (for the negative binomial distribution its ancillary parameter): the
	 * estimate of maximum likelihood, the deviance or the Pearson chi-square over its degrees of
	 * freedom, the fixed value, or 1 for distributions without a scale.
	 */
	private double finalScale() {
		DistributionType dist = settings.getDistributionType();
		// When the ancillary parameter was estimated with the others, it is held on the log scale,
		// so an estimate of 0 gives 1.0.
		if (GLEModelFitter.hasAncillary(settings) && estimates.length == GLEModelFitter.numOfEstParams(settings, designMatrix)) {
			return Math.exp(estimates[estimates.length - 1]);
		}
		if (dist == DistributionType.NEG_BINOMIAL) {
			return settings.getDistParam();
		}
		if (!usesScale()) {
			return 1.0;
		}
		// Example: deviance 50, summed frequency 110 and 10 non-redundant parameters give 50 / 100
		// = 0.5 for DEVIANCE, and 50 / 110 for MLE.
		double df = fit.getSumFreq() - nonRedundantCount();
		switch (settings.getScaleParaEstType()) {
		case MLE:
			return fit.getDeviance() / fit.getSumFreq();
		case DEVIANCE:
			return fit.getDeviance() / df;
		case PEARSON_CHISQUARE:
			return fit.getPearsonChiSquare() / df;
		default:
			// FIXED, or any other type, returns the fixed scale value.
			return settings.getScaleParaFixedValue();
		}
	}

	/**
	 * @return the number of regression parameters that are not redundant (not 0 by being linear
	 *         combinations of the parameters before them)
	 */
	private int nonRedundantCount() {
		int n = 0;
		// Leaves out the ancillary parameter and stops at the end of the redundancy flags when
		// they are shorter.
		int nRegr = GLEModelFitter.numOfEstParams(settings, designMatrix) - (GLEModelFitter.hasAncillary(settings) ? 1 : 0);
		for (int i = 0; i < nRegr && i < nonRedundantEst.length; i++) {
			if (nonRedundantEst[i]) {
				n++;
			}
		}
		return n;
	}

	private void consumePostEstimation(GLEEstimationMRResult result) {
		GLEOptAccumStats stats = result.getStats();
		// nRegr counts the regression parameters only, without any ancillary one.
		int nRegr = GLEModelFitter.numOfEstParams(settings, designMatrix) - (GLEModelFitter.hasAncillary(settings) ? 1 : 0);
		DenseSymMatrix info = stats.getHessian();
		DenseSymMatrix inverse = new DenseSymMatrix(info.getNRows());
		CCBitSet nonRedundant = new CCBitSet(info.getNRows());
		// Inverts the information matrix by Cholesky, treating pivots below the tolerance,
		// relative to its diagonal, as redundant, and records which rows are not.
		info.cholInverse(info.getDiagonal(), REDUNDANCY_TOL, inverse, nonRedundant);
		DenseSymMatrix covariance = new DenseSymMatrix(nRegr);
		CCBitSet regrNonRedundant = new CCBitSet(nRegr);
		// The covariance and redundancy flags keep only the top-left regression block, so any
		// ancillary row and column are dropped.
		for (int i = 0; i < nRegr; i++) {
			regrNonRedundant.set(i, nonRedundant.get(i));
			for (int j = 0; j <= i; j++) {
				covariance.setElem(i, j, inverse.getElem(i, j));
			}
		}
		double[] regr = new double[nRegr];
		System.arraycopy(estimates, 0, regr, 0, nRegr);
		OutputStats out = new OutputStats(varList, settings, dataModel, designMatrix);
		out.setEstimates(regr, covariance, regrNonRedundant);
		// Because && binds before ||, the scale is reported as estimated when there is an
		// ancillary parameter, or when the distribution has a scale that is not FIXED.
		out.setScale(scale, GLEModelFitter.hasAncillary(settings) || usesScale()
				&& settings.getScaleParaEstType() != ScaleParaEstType.FIXED);
		out.setFit(stats.getObjFun(), fit.getDeviance(), fit.getPearsonChiSquare(), fit.getASE(), fit.getClassificationAccuracy());
		out.setCounts(preparation.getTotalRecords(), preparation.getValidRecords(), preparation.getTotalFreq(),
				preparation.getFreqCount());
		out.setConvergence(nIterations, stopReason);
		out.setHistory(history);
		// Export must happen before the stage becomes DONE, because getContainerChannel then hands
		// out the containers it fills.
		export(out);
		stage = Stage.DONE;
	}

	private void export(OutputStats out) {
		// jobType is removed so the parameters given to the PMML and StatXML writers no longer
		// carry the last pass's job.
		parameters.removeParameter("jobType");
		GLEUtility.writePMML2Container(dataModel, containerService, parameters, out, outputContainers,
				context.getApplicationInfo());
		GLEUtility.writeStatXML2Container(dataModel, containerService, parameters, out, outputContainers);
	}

	@Override
	public boolean finished() {
		return stage == Stage.DONE;
	}

	@Override
	public int getNumIterationsHint() {
		// 0 gives no estimate of how many passes the build will take.
		return 0;
	}

	@Override
	public ContainerChannel getContainerChannel() {
		// Null before the model is exported.
		if (stage != Stage.DONE) {
			return null;
		}
		return new ContainersResult(GLEConstants.OUTPUT_CONTAINERCHANNEL_NAME, outputContainers).asContainerChannel();
	}
}
