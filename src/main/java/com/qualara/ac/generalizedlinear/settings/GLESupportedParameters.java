/*
 * Builds, once when the class loads, the single set of parameters the generalized linear engine
 * accepts, and hands it out through getSupportedParameters. Each parameter is registered with its
 * type and, for most, a default and a range. For strings, the values after the default are the
 * ones SettingParser maps onto its enums. SettingParser reads these same names back, so a rename
 * here must be matched there. Several of its fallbacks repeat defaults given here, such as 50
 * iterations and 5 step halvings.
 */
package com.qualara.ac.generalizedlinear.settings;

import com.qualara.ac.acbase.parameter.ExpectParamGenerator;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.componentapi.expectedparams.AnyStructParam;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectListParam;

/**
 * The parameters of the generalized linear engine's director and components, with their
 * defaults. An empty distribution asks for the distribution and link function to be selected
 * automatically; an empty link function takes the usual link of the distribution.
 */
public class GLESupportedParameters {

	/**
	 * Filled by the static initializer before getSupportedParameters can run, so every call reads
	 * the same generator.
	 */
	private static final ExpectParamGenerator supportParams = new ExpectParamGenerator();

	static {
		// fields
		supportParams.addStringParam("targetField", false);
		supportParams.addStringListParam("inputFieldList", true);
		// SettingParser takes the weight fields from the variables' roles, not from these two
		// names.
		supportParams.addStringParam("frequencyWeightField", true);
		supportParams.addStringParam("regressionWeightField", true);
		// SettingParser looks up trialsField and offsetField by name: empty means none, and a name
		// missing from the variables throws. A trials field also makes the dependent
		// events/trials.
		supportParams.addStringParam("trialsField", true);
		supportParams.addStringParam("offsetField", true);
		// model
		supportParams.addExpectParam("effects", new ExpectListParam(new AnyStructParam()));
		// An ORDINAL distribution drops the intercept even when this is true.
		supportParams.addBoolParam("intercept", true);
		// The empty default makes SettingParser pick the distribution from the target. MULTINOMIAL
		// becomes ORDINAL or NOMINAL depending on whether the target is ordinal.
		supportParams.addStringParam("distribution", "", "", "NORMAL", "BINOMIAL", "GAMMA", "INVERSE_GAUSS",
				"NEG_BINOMIAL", "POISSON", "TWEEDIE", "MULTINOMIAL");
		// Empty takes the distribution's usual link, e.g. POISSON gives LOG and BINOMIAL gives
		// LOGIT.
		supportParams.addStringParam("linkFunction", "", "", "IDENTITY", "LOG", "LOGIT", "PROBIT", "COMPL_LOG_LOG",
				"NEG_LOG_LOG", "LOG_COMPL", "POWER", "ODDS_POWER", "NEG_BINOMIAL", "CUMUL_LOGIT", "CUMUL_PROBIT",
				"CUMUL_COMPL_LOG_LOG", "CUMUL_NEG_LOG_LOG", "CUMUL_CAUCHIT", "GEN_LOGIT");
		supportParams.addRealParam("linkParam", 1.0);
		supportParams.addStringParam("scaleParaEst", "MLE", "MLE", "FIXED", "DEVIANCE", "PEARSON_CHISQUARE");
		supportParams.addRealParam("scaleParaFixedValue", 1.0, 0.0, Double.MAX_VALUE, false, true);
		// SettingParser maps the empty choice to FIXED as well.
		supportParams.addStringParam("negBinomAncParaEst", "FIXED", "", "MLE", "FIXED");
		// Becomes the distribution parameter only when the distribution is NEG_BINOMIAL.
		supportParams.addRealParam("negBinomAncFixedVal", 1.0, 0.0, Double.MAX_VALUE, false, true);
		// Used only for TWEEDIE; SettingParser also falls back to 1.5 when the parameter is
		// absent.
		supportParams.addRealParam("tweedieParam", 1.5, 1.0, 2.0, false, false);
		supportParams.addStringParam("targetSortOrder", "ASCENDING", "ASCENDING", "DESCENDING");
		supportParams.addStringParam("factorSortOrder", "ASCENDING", "ASCENDING", "DESCENDING");
		supportParams.addStringParam("targetRefLevel", "LAST_CATEG", "LAST_CATEG", "FIRST_CATEG");
		supportParams.addBoolParam("nonNegativeCoefficients", false);
		supportParams.addRealParam("sigLevel", 0.05, 0.0, 1.0, false, false);
		// estimation
		supportParams.addIntParam("maxIterations", 50, 1, Integer.MAX_VALUE);
		supportParams.addIntParam("maxStepHalvings", 5, 1, Integer.MAX_VALUE);
		// SettingParser passes this to HessianCompMethod.valueOf, which throws
		// IllegalArgumentException on any name that is not an exact constant.
		supportParams.addStringParam("hessianMethod", "HYBRID", "HYBRID", "NEWTON_RAPHSON", "FISHER_SCORING");
		supportParams.addIntParam("fisherIterations", 2, 0, Integer.MAX_VALUE);
		supportParams.addRealParam("paramConvergence", 1.0e-6, 0.0, Double.MAX_VALUE, false, true);
		// Applied only to BINOMIAL, NOMINAL and ORDINAL fits.
		supportParams.addBoolParam("checkSeparation", true);
		// model selection
		supportParams.addBoolParam("useVariableSelection", false);
		supportParams.addBoolParam("_useVarSelect", false);
		supportParams.addStringParam("variableSelectionMethod", "FORWARD_STEPWISE", "FORWARD_STEPWISE", "LASSO",
				"ELASTIC_NET");
		supportParams.addBoolParam("userSpecPenaltyParams", false);
		// The three penalty values go to the ADMM settings.
		supportParams.addRealParam("lambda", 1.0, 0.0, Double.MAX_VALUE, true, true);
		supportParams.addRealParam("lambda1", 1.0, 0.0, Double.MAX_VALUE, true, true);
		supportParams.addRealParam("lambda2", 1.0, 0.0, Double.MAX_VALUE, true, true);
		supportParams.addIntParam("numOfLambdaSearchPoints", 10, 1, Integer.MAX_VALUE);
		supportParams.addBoolParam("lambdaWarmSelection", false);
		supportParams.addIntParam("largePThreshold", 5000, 1, Integer.MAX_VALUE);
		// PIn and POut become the entry and removal criteria of variable selection.
		supportParams.addRealParam("PIn", 0.05, 0.0, 1.0, false, true);
		supportParams.addRealParam("POut", 0.1, 0.0, 1.0, false, true);
		// Both default to the largest int.
		supportParams.addIntParam("maxEffects", Integer.MAX_VALUE, 1, Integer.MAX_VALUE);
		supportParams.addIntParam("maxSteps", Integer.MAX_VALUE, 1, Integer.MAX_VALUE);
		// Uses the four-argument real overload, with 100000 as a real default.
		supportParams.addRealParam("sampleThreshold", 100000, 1.0, Double.MAX_VALUE);
		supportParams.addIntParam("simpleSampleSize", 100000, 1, Integer.MAX_VALUE);
		supportParams.addIntParam("stratifiedSampleSize", 100000, 1, Integer.MAX_VALUE);
		supportParams.addBoolParam("detectTwoWayInteraction", false);
		supportParams.addIntParam("maxParamsAllEffects", 5000, 1, Integer.MAX_VALUE);
		// m1 sets the interaction conduct threshold and m2 the selection threshold.
		supportParams.addIntParam("m1InteractionEffects", 100, 1, Integer.MAX_VALUE);
		supportParams.addIntParam("m2SelectedMainEffects", 20, 1, Integer.MAX_VALUE);
		// the job a map-reduce pass runs, set by the director
		supportParams.addStringParam("jobType", "UNKNOWN");
	}

	/**
	 * Returns whatever the generator holds after the static initializer ran.
	 */
	public static Parameters getSupportedParameters() {
		return supportParams.getParameters();
	}
}
