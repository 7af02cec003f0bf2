/*
 * Turns a VarList and the engine's parameters into a GLESettings in a fixed order. The target and
 * inputs come first. Then the dependent type, then the distribution and link, then effects,
 * optimizer and selection settings, then the job type. Later steps depend on earlier ones: the
 * dependent type feeds the default distribution, the distribution decides the intercept, the dist
 * parameter and separation checking, and the effects can only name inputs already added as factors
 * or covariates. Missing parameters fall back to fixed defaults through the string and bool
 * helpers. A target or named field missing from the variables throws ACException.
 */
package com.qualara.ac.generalizedlinear.settings;

import com.qualara.ac.acbase.ParamParser;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmath.optimizer.common.HessianCompMethod;
import com.qualara.ac.acmath.optimizer.common.OptimSettings;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.Variable;
import com.qualara.ac.acmetadata.VariableRole;
import com.qualara.ac.acregres.DependentType;
import com.qualara.ac.acregres.DistributionType;
import com.qualara.ac.acregres.LinkFunctionType;
import com.qualara.ac.acregres.ModelEffect;
import com.qualara.ac.acregres.RefCategType;
import com.qualara.ac.acregres.SortOrderType;
import com.qualara.ac.generalizedlinear.base.MapReduceJob;
import com.qualara.analyticframework.api.parameters.ParamValue;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.parameters.values.ListParamValue;
import com.qualara.analyticframework.api.parameters.values.StructParamValue;
import com.qualara.datamodel.DataModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the parameters of the generalized linear engine into a {@link GLESettings} for the
 * variables of a {@link VarList}: categorical inputs become factors, the others covariates, and
 * the model effects are those the "effects" parameter lists (each a list of fields with their
 * nesting levels), or else one main effect per input.
 */
public class SettingParser {

	/**
	 * Resolves every field name to an index; all indices stored in the settings come from it.
	 */
	private final VarList varList;
	private final Parameters parameters;

	/**
	 * @param varList the variables, with the roles the parameters give them
	 * @param parameters the parameters
	 * @param dataModel the data model of the records (the variables are already made from it)
	 */
	public SettingParser(VarList varList, Parameters parameters, DataModel dataModel) {
		// Only the variables and parameters are kept; the data model is not used.
		this.varList = varList;
		this.parameters = parameters;
	}

	public GLESettings parse() {
		ParamParser parser = ParamParser.getParser(parameters);
		GLESettings settings = new GLESettings();

		// A negative index means no variable has the target role; the message then carries the
		// targetField name, or "" if absent.
		int target = varList.indexOfTarget();
		if (target < 0) {
			throw new ACException(ACMessages.METADATA_VAR_IS_MISSING, string(parser, "targetField"));
		}
		settings.setDependent(target);
		Variable targetVar = varList.getVar(target);

		// inputs
		for (int index : varList.indexesOfInputs()) {
			Variable var = varList.getVar(index);
			if (var.isCategorical()) {
				// Math.max keeps at least one category, so a categorical input whose encoder
				// reports 0 categories is still a factor of size 1.
				settings.addFactor(index, Math.max(1, var.getEncoder().getNumOfCategories()));
			} else {
				settings.addCovariate(index);
			}
		}
		settings.setFrequencyWeightVar(varList.indexOfFrequenceWeight());
		settings.setRegrWeightVar(varList.indexOfVar(VariableRole.RegressionWeight));
		settings.setTrialsField(fieldIndex(parser, "trialsField"));
		settings.setOffsetField(fieldIndex(parser, "offsetField"));
		// Must run before the distribution is chosen, because defaultDistribution reads the
		// dependent type. With a trials field, an empty distribution gives BINOMIAL.
		if (settings.getTrialsField() >= 0) {
			settings.setDependentType(DependentType.EVENTS_TRIALS);
		}

		// distribution and link function
		String dist = string(parser, "distribution");
		DistributionType distType;
		if (dist.isEmpty()) {
			settings.setIsSetDist(false);
			// Records that the distribution was not given, then derives it, e.g. a flag target
			// gives BINOMIAL and then LOGIT below.
			distType = defaultDistribution(targetVar, settings.getDependentType());
		} else if ("MULTINOMIAL".equals(dist)) {
			distType = targetVar.isOrdinal() ? DistributionType.ORDINAL : DistributionType.NOMINAL;
		} else {
			distType = DistributionType.fromString(dist);
		}
		settings.setDistributionType(distType);
		String link = string(parser, "linkFunction");
		// The link default depends on distType, so it is chosen after the distribution, e.g. empty
		// distribution, ordinal target, empty link gives ORDINAL and CUMUL_LOGIT.
		settings.setLinkFunctionType(link.isEmpty() ? defaultLink(distType) : LinkFunctionType.fromString(link));
		if (parser.hasParam("linkParam")) {
			settings.setLinkParam(parser.getDouble("linkParam"));
		}
		if (parser.hasParam("scaleParaEst")) {
			settings.setScaleParaEstType(ScaleParaEstType.fromString(parser.getString("scaleParaEst")));
		}
		if (parser.hasParam("scaleParaFixedValue")) {
			settings.setScaleParaFixedValue(parser.getDouble("scaleParaFixedValue"));
		}
		String ancEst = string(parser, "negBinomAncParaEst");
		// Both an empty string and an absent parameter end up FIXED.
		settings.setNegBinomAncParaEst(ancEst.isEmpty() ? ScaleParaEstType.FIXED : ScaleParaEstType.fromString(ancEst));
		// Only TWEEDIE and NEG_BINOMIAL get a distribution parameter: the power, default 1.5, or
		// the fixed ancillary value, default 1.0. Other distributions leave it untouched.
		if (distType == DistributionType.TWEEDIE) {
			settings.setDistParam(parser.hasParam("tweedieParam") ? parser.getDouble("tweedieParam") : 1.5);
		} else if (distType == DistributionType.NEG_BINOMIAL) {
			settings.setDistParam(parser.hasParam("negBinomAncFixedVal") ? parser.getDouble("negBinomAncFixedVal") : 1.0);
		}
		// Called only after the scale and ancillary estimation types and the distribution
		// parameter are all set.
		settings.updateEstimatedAncillary();
		// An ORDINAL distribution always gets no intercept, whatever the parameter says.
		settings.setInterceptUse(bool(parser, "intercept", true) && distType != DistributionType.ORDINAL);

		// category order of the target and the factors
		if (parser.hasParam("targetSortOrder")) {
			settings.setTargetSortOrder(SortOrderType.fromString(parser.getString("targetSortOrder")));
		}
		if (parser.hasParam("factorSortOrder")) {
			settings.setFactorSortOrder(SortOrderType.fromString(parser.getString("factorSortOrder")));
		}
		if (parser.hasParam("targetRefLevel")) {
			settings.setTargetRefLevel(RefCategType.fromString(parser.getString("targetRefLevel")));
		}
		settings.setNonNegRegression(bool(parser, "nonNegativeCoefficients", false));
		if (parser.hasParam("sigLevel")) {
			settings.setSigLevel(parser.getDouble("sigLevel"));
		}

		// effects
		settings.setModelEffects(parseEffects(settings));

		parseOptimSettings(parser, settings.getOptSettings(), distType);
		parseSelectionSettings(parser, settings);

		MapReduceJob jobType = MapReduceJob.fromString(string(parser, "jobType"));
		// A job type that does not match, or is absent, becomes UNKNOWN.
		settings.setJobType(jobType == null ? MapReduceJob.UNKNOWN : jobType);
		return settings;
	}

	/**
	 * The distribution the target implies when none is given: binomial for a flag (or an
	 * events/trials target), multinomial for a nominal or ordinal target, normal otherwise.
	 */
	static DistributionType defaultDistribution(Variable target, DependentType dependentType) {
		// Events/trials wins over the target's measure, so even an ordinal target with a trials
		// field gives BINOMIAL.
		if (dependentType == DependentType.EVENTS_TRIALS || target.isFlag()) {
			return DistributionType.BINOMIAL;
		} else if (target.isOrdinal()) {
			return DistributionType.ORDINAL;
		} else if (target.isNominal()) {
			return DistributionType.NOMINAL;
		}
		return DistributionType.NORMAL;
	}

	/**
	 * The usual link function of a distribution.
	 */
	public static LinkFunctionType defaultLink(DistributionType distType) {
		switch (distType) {
		case BINOMIAL:
			return LinkFunctionType.LOGIT;
		case POISSON:
		case GAMMA:
		case INVERSE_GAUSS:
		case NEG_BINOMIAL:
		case TWEEDIE:
			return LinkFunctionType.LOG;
		case NOMINAL:
			return LinkFunctionType.GEN_LOGIT;
		case ORDINAL:
			return LinkFunctionType.CUMUL_LOGIT;
		// NORMAL and any other distribution take IDENTITY.
		default:
			return LinkFunctionType.IDENTITY;
		}
	}

	private ArrayList<ModelEffect> parseEffects(GLESettings settings) {
		ArrayList<ModelEffect> effects = new ArrayList<ModelEffect>();
		Parameter param = parameters.getParameter("effects");
		// Only a non-empty list counts as given effects; an absent, non-list or empty value falls
		// to one main effect per input.
		if (param != null && param.getValue() instanceof ListParamValue && ((ListParamValue) param.getValue()).size() > 0) {
			for (ParamValue value : (ListParamValue) param.getValue()) {
				StructParamValue effect = (StructParamValue) value;
				// Each listed effect is a struct with a fields list and an optional, parallel
				// nestingLevels list.
				List<String> fields = strings(effect.get("fields"));
				List<Integer> levels = ints(effect.get("nestingLevels"));
				ModelEffect me = new ModelEffect();
				ArrayList<Integer> varsInSetting = new ArrayList<Integer>();
				int lastLevel = 0;
				for (int i = 0; i < fields.size(); i++) {
					int index = varList.indexOf(fields.get(i));
					// A field must resolve to an input that is a factor or covariate; otherwise
					// the whole parse fails with that field's name.
					if (index < 0 || !settings.getFactors().contains(index) && !settings.getCovariates().contains(index)) {
						throw new ACException(ACMessages.METADATA_VAR_IS_MISSING, fields.get(i));
					}
					varsInSetting.add(index);
					if (settings.getFactors().contains(index)) {
						// A missing level counts as 0. A factor nests within the previous one only
						// when its level is higher than the last factor's level and a factor
						// already exists. Example: factors A, B, C with levels 0, 1, 1 give A new,
						// B nested (1 > 0), and C new (1 is not > 1). Covariates leave lastLevel
						// unchanged.
						int level = i < levels.size() ? levels.get(i) : 0;
						if (me.getNFactors() > 0 && level > lastLevel) {
							me.addNewFactorNested(index);
						} else {
							me.addNewFactor(index);
						}
						lastLevel = level;
					} else {
						me.addCovariate(index);
					}
				}
				// Keeps the setting indices in the order the fields were listed, covariates
				// included.
				me.setVarsIndicesForTheEffectInSetting(varsInSetting);
				effects.add(me);
			}
		} else {
			// Default: one single-variable effect per input, in the VarList's input order.
			for (int index : varList.indexesOfInputs()) {
				ModelEffect me = new ModelEffect();
				if (settings.getFactors().contains(index)) {
					me.addNewFactor(index);
				} else {
					me.addCovariate(index);
				}
				ArrayList<Integer> varsInSetting = new ArrayList<Integer>();
				varsInSetting.add(index);
				me.setVarsIndicesForTheEffectInSetting(varsInSetting);
				effects.add(me);
			}
		}
		return effects;
	}

	private void parseOptimSettings(ParamParser parser, OptimSettings opt, DistributionType distType) {
		opt.setMaxIter(parser.hasParam("maxIterations") ? parser.getInt("maxIterations") : 50);
		opt.setMaxStephalvings(parser.hasParam("maxStepHalvings") ? parser.getInt("maxStepHalvings") : 5);
		String method = string(parser, "hessianMethod");
		if (!method.isEmpty()) {
			// valueOf throws IllegalArgumentException on any string that is not an exact constant
			// name; an empty string keeps the optimizer's own default.
			opt.setHessianMethod(HessianCompMethod.valueOf(method));
		}
		if (parser.hasParam("fisherIterations")) {
			opt.setNFisherIter(parser.getInt("fisherIterations"));
		}
		if (parser.hasParam("paramConvergence")) {
			opt.setParamConverCrit(parser.getDouble("paramConvergence"));
		}
		// The objective function is the log-likelihood, which is maximized.
		opt.setMinimizeObjFun(false);
		// Separation checking is turned on only for BINOMIAL, NOMINAL and ORDINAL, and then only
		// when checkSeparation is not false.
		boolean categorical = distType == DistributionType.BINOMIAL || distType == DistributionType.NOMINAL
				|| distType == DistributionType.ORDINAL;
		opt.setFlagOfCheckingForSeparation(categorical && bool(parser, "checkSeparation", true));
	}

	private void parseSelectionSettings(ParamParser parser, GLESettings settings) {
		GLESettings.VarSelectSettings varSelect = settings.getVarSelectSettings();
		// Only useVariableSelection is read; the other flag in the supported set plays no part
		// here.
		varSelect.setUseVariableSelection(bool(parser, "useVariableSelection", false));
		if (parser.hasParam("PIn")) {
			varSelect.setFStatCritIn(parser.getDouble("PIn"));
		}
		if (parser.hasParam("POut")) {
			varSelect.setFStatCritOut(parser.getDouble("POut"));
		}
		if (parser.hasParam("maxEffects")) {
			varSelect.setVarSelectMaxEffect(parser.getInt("maxEffects"));
		}
		if (parser.hasParam("maxSteps")) {
			varSelect.setVarSelectMaxStep(parser.getInt("maxSteps"));
		}
		if (parser.hasParam("sampleThreshold")) {
			varSelect.setSampleThres(parser.getDouble("sampleThreshold"));
		}
		if (parser.hasParam("simpleSampleSize")) {
			varSelect.setSimpleSampleSize(parser.getInt("simpleSampleSize"));
		}
		if (parser.hasParam("stratifiedSampleSize")) {
			varSelect.setStratifiedSampleSize(parser.getInt("stratifiedSampleSize"));
		}

		GLESettings.ADMMSettings admm = settings.getADMMSettings();
		String method = string(parser, "variableSelectionMethod");
		if (!method.isEmpty()) {
			// fromString returns null for an unknown name, and that null is passed on as is.
			admm.setVariableSelectionMethod(VariableSelectionMethod.fromString(method));
		}
		admm.setUserSpecPenaltyParams(bool(parser, "userSpecPenaltyParams", false));
		if (parser.hasParam("lambda")) {
			admm.setPenaltyParamLambda(parser.getDouble("lambda"));
		}
		if (parser.hasParam("lambda1")) {
			admm.setPenaltyParamLambda1(parser.getDouble("lambda1"));
		}
		if (parser.hasParam("lambda2")) {
			admm.setPenaltyParamLambda2(parser.getDouble("lambda2"));
		}
		if (parser.hasParam("numOfLambdaSearchPoints")) {
			admm.setNumOfLambdaSearchPoints(parser.getInt("numOfLambdaSearchPoints"));
		}
		admm.setLambdaWarmSelection(bool(parser, "lambdaWarmSelection", false));
		if (parser.hasParam("largePThreshold")) {
			admm.setLargePThreshold(parser.getInt("largePThreshold"));
		}

		// The interaction thresholds below are read even when detection is off.
		settings.setDetectTwoWayInteraction(bool(parser, "detectTwoWayInteraction", false));
		GLESettings.InterDetectSettings inter = settings.getInterDetectSettings();
		if (parser.hasParam("maxParamsAllEffects")) {
			inter.setMaxParamNum(parser.getInt("maxParamsAllEffects"));
		}
		if (parser.hasParam("m1InteractionEffects")) {
			inter.setInterEffConductThres(parser.getInt("m1InteractionEffects"));
		}
		if (parser.hasParam("m2SelectedMainEffects")) {
			inter.setInterEffSelectThres(parser.getInt("m2SelectedMainEffects"));
		}
	}

	/**
	 * Returns -1 for an empty or absent name, so callers test >= 0. A name not found in the
	 * variables throws instead of returning -1.
	 */
	private int fieldIndex(ParamParser parser, String name) {
		String field = string(parser, name);
		if (field.isEmpty()) {
			return -1;
		}
		int index = varList.indexOf(field);
		if (index < 0) {
			throw new ACException(ACMessages.METADATA_VAR_IS_MISSING, field);
		}
		return index;
	}

	/**
	 * An absent parameter and a null value both read as "", so callers test isEmpty instead of
	 * null.
	 */
	private static String string(ParamParser parser, String name) {
		String value = parser.hasParam(name) ? parser.getString(name) : null;
		return value == null ? "" : value;
	}

	/**
	 * An absent parameter or a null value gives the default.
	 */
	private static boolean bool(ParamParser parser, String name, boolean defaultValue) {
		Boolean value = parser.hasParam(name) ? parser.getBool(name) : null;
		return value == null ? defaultValue : value;
	}

	private static List<String> strings(Parameter param) {
		List<String> result = new ArrayList<String>();
		if (param != null && param.getValue() instanceof ListParamValue) {
			for (ParamValue v : (ListParamValue) param.getValue()) {
				// String.valueOf turns a null raw value into the text "null", which then fails the
				// field lookup.
				result.add(String.valueOf(v.getRawValue()));
			}
		}
		return result;
	}

	private static List<Integer> ints(Parameter param) {
		List<Integer> result = new ArrayList<Integer>();
		if (param != null && param.getValue() instanceof ListParamValue) {
			for (ParamValue v : (ListParamValue) param.getValue()) {
				// Each raw value must be a Number; fractional levels are truncated by intValue,
				// e.g. 1.9 becomes 1.
				result.add(((Number) v.getRawValue()).intValue());
			}
		}
		return result;
	}
}
