/*
 * Declares the expected parameters of scoring in one static generator, filled once at class load.
 * It holds a target struct of include and exclude field lists, the forecast struct with both
 * optional members, the fit struct, and the common parameters together with the scoring-only ones.
 * The three add methods are public and static and write into whatever generator is passed, so
 * model builders can reuse them with their own flags.
 */
package com.qualara.ac.tsc.score.settings;

import com.qualara.ac.acbase.parameter.ExpectParamGenerator;
import com.qualara.ac.tsc.settings.ParallelMode;
import com.qualara.ac.tsc.settings.SupportedParameters;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectBoolParam;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectIntParam;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectParam;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectStructParam;

/**
 * The parameters of time-series scoring, and the score parameters the model builders take.
 */
public class TSScoreSupportedParameters implements ScoreParameterNames {
	public String copyright() {
		return "Copyright IBM Corp. 2011";
	}

	/**
	 * Shared by every caller and filled in the static block before getSupportedParameters can be
	 * reached.
	 */
	private static final ExpectParamGenerator scoreSupportedParams = new ExpectParamGenerator();

	static {
		scoreSupportedParams.addExpectParam(new ExpectParam(TARGET_SETTING, new ExpectStructParam(new Parameter[] {
				SupportedParameters.newFieldListParameter(TARGET_INCLUDE_LIST, true),
				SupportedParameters.newFieldListParameter(TARGET_EXCLUDE_LIST, true) }), false));
		// Scoring passes true for both flags, so its forecast struct gets all five members.
		addForecastParms(scoreSupportedParams, true, true);
		addFitParms(scoreSupportedParams);
		// true adds the four scoring-only parameters after the four common ones.
		addCommonParms(scoreSupportedParams, true);
	}

	public static Parameters getSupportedParameters() {
		return scoreSupportedParams.getParameters();
	}

	/**
	 * The forecast struct: doForecast, forecastSpan (1 or more), forecastInterval, with
	 * hasPredictorsFutureValues when future predictor values may be given and isOutputOthers for
	 * the noise, variance and transfer-function outputs.
	 */
	public static void addForecastParms(ExpectParamGenerator supportedParams, boolean withOutputOthers,
			boolean withFutureValues) {
		java.util.List<Parameter> members = new java.util.ArrayList<Parameter>();
		members.add(new ExpectParam(DO_FORECAST, new ExpectBoolParam(false), true));
		// An anonymous ExpectIntParam subclass sets its inherited bounds in an initializer:
		// default 3, at least 1, and no upper bound beyond the int range.
		members.add(new ExpectParam(FORECAST_SPAN, new ExpectIntParam(3) {
			{
				minValue = 1;
				maxValue = Integer.MAX_VALUE;
			}
		}, true));
		members.add(new ExpectParam(FORECAST_INTERVAL, new ExpectBoolParam(false), true));
		// Optional members are appended after the three fixed ones, future values before
		// output-others, so the member order depends on the flags.
		if (withFutureValues) {
			members.add(new ExpectParam(Has_PREDICTORS_FUTURE_VALUES, new ExpectBoolParam(false), true));
		}
		if (withOutputOthers) {
			members.add(new ExpectParam(IS_OUTPUT_OTHERS, new ExpectBoolParam(false), true));
		}
		supportedParams.addExpectParam(new ExpectParam(ENUM_FORECAST, new ExpectStructParam(members), true));
	}

	/**
	 * The fit struct: doFit, fitInterval, fitResidual.
	 */
	public static void addFitParms(ExpectParamGenerator supportedParams) {
		supportedParams.addExpectParam(new ExpectParam(ENUM_FIT, new ExpectStructParam(new Parameter[] {
				new ExpectParam(DO_FIT, new ExpectBoolParam(false), true),
				new ExpectParam(FIT_INTERVAL, new ExpectBoolParam(false), true),
				new ExpectParam(FIT_RESIDUAL, new ExpectBoolParam(false), true) }), true));
	}

	/**
	 * confidenceLevel, outputOriginalValue, isOutputInputData and outputMiningModelsResult; for
	 * scoring also isDataEncoded, isDataParallelMode, parallelMode and reduceMaxModels.
	 */
	public static void addCommonParms(ExpectParamGenerator supportedParams, boolean forScoring) {
		// Default 0.95 in the range 0.0 to 1.0, the same default that ScoreCommonSettings starts
		// with.
		supportedParams.addRealParam(CONFIDENCE_LEVEL, 0.95, 0.0, 1.0, false, false);
		supportedParams.addBoolParam(OUTPUT_ORIGINAL_VALUE, false);
		supportedParams.addBoolParam(IS_OUTPUT_IPNUT_DATA, false);
		supportedParams.addBoolParam(OUTPUT_MINING_MODELS_RESULT, false);
		if (forScoring) {
			supportedParams.addBoolParam(IS_DATA_ENCODED, true);
			supportedParams.addBoolParam(IS_DATA_PARALLEL_MODE, false);
			// The default is ParallelMode.AUTO_SELECT as a string, and ScoreCommonSettings also
			// starts at "AUTO_SELECT".
			supportedParams.addStringParam(PARALLEL_MODE, ParallelMode.AUTO_SELECT.toString(),
					ParallelMode.allStringValues());
			// Default 100, at least 1; TSScoreSettings keeps this as an Integer that stays null
			// until it is set.
			supportedParams.addIntParam(REDUCE_MAX_MODELS, 100, 1, Integer.MAX_VALUE);
		}
	}
}
