/*
 * Builds the fixed table of parameters that scenario analysis accepts and returns it through
 * getSupportedParameters. Every entry is added to one shared ExpectParamGenerator inside the
 * static block, so the set is complete once the class has loaded and each call reads that same
 * generator.
 */
package com.qualara.ac.tsc.analysis.parameter;

import com.qualara.ac.acbase.parameter.ExpectParamGenerator;
import com.qualara.ac.tsc.settings.ParallelMode;
import com.qualara.ac.tsc.settings.SupportedParameters;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.parameters.values.types.IntParamType;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectIntParam;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectListParam;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectParam;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectRealParam;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectStructParam;
import com.qualara.analyticframework.api.parameters.ParamValue;

/**
 * The parameters of scenario analysis: the target series, the substituted values of their
 * predictors, the time range they replace and the furthest time forecast (times of the axis, or
 * time point indexes when testing), and the outputs.
 */
public class SASupportedParameters implements ParameterNames {
	public String copyright() {
		return "Copyright IBM Corp. 2011";
	}

	/**
	 * Shared by all callers and filled only by the static block below, so getSupportedParameters
	 * never sees a partial set.
	 */
	private static final ExpectParamGenerator saSupportedParams = new ExpectParamGenerator();

	static {
		saSupportedParams.addExpectParam(SupportedParameters.newFieldListParameter(TARGET_TIME_SERIES, false));
		// Substituted values form a list of structures: a predictor field, plus either a list of
		// real numbers or a field whose series gives the values. These mirror the predictor,
		// specifiedSubstitutedValues and seriesSubstitutedValues fields of SubstitutedValues.
		saSupportedParams.addExpectParam(new ExpectParam(SUBSTITUTED_VALUES, new ExpectListParam(
				new ParamValue[] { new ExpectStructParam(new Parameter[] {
						SupportedParameters.newFieldParameter(PREDICTOR, false),
						new ExpectParam(SUBSTITUTED_VALUES_SPECIFIED, new ExpectListParam(
								new ParamValue[] { new ExpectRealParam() }), true),
						SupportedParameters.newFieldParameter(SUBSTITUTED_VALUES_SERIES, true) }) }), false));
		saSupportedParams.addStringParam(SCENARIO_ID, true);
		saSupportedParams.addBoolParam(IS_CONFIDENCE_INTERVALS, false);
		// Confidence level defaults to 0.95 and lies within 0.0 to 1.0.
		saSupportedParams.addRealParam(CONFIDENCE_LEVEL, 0.95, 0.0, 1.0, false, false);
		saSupportedParams.addBoolParam(IS_OUTPUT_RAW_SCORE_VALUE, false);
		saSupportedParams.addBoolParam(HAS_PREDICTOR_FUTURE_VALUES, false);
		// Takes the string form of a ParallelMode value, with AUTO_SELECT as the default.
		saSupportedParams.addStringParam(PARALLEL_MODE, ParallelMode.AUTO_SELECT.toString(), ParallelMode.allStringValues());
		// At least 1, with no practical upper bound; defaults to 100.
		saSupportedParams.addIntParam(REDUCE_MAX_MODELS, 100, 1, Integer.MAX_VALUE);
		saSupportedParams.addBoolParam(IS_TESTING, false);
		// Single-integer times: the time point index forms, used when testing, and the
		// standard-axis forms, which TimeSettings keeps as Long.
		for (String name : new String[] { START_TIMEPOINT_INDEX, END_TIMEPOINT_INDEX, FURTHEST_TIMEPOINT_INDEX,
				STD_START_TIME, STD_END_TIME, STD_FURTHEST_TIME }) {
			saSupportedParams.addExpectParam(new ExpectParam(name, new ExpectIntParam(), true));
		}
		// Non-standard times are lists of integers, matching the List<Integer> fields of
		// TimeSettings.
		for (String name : new String[] { NON_STD_START_TIME, NON_STD_END_TIME, NON_STD_FURTHEST_TIME }) {
			saSupportedParams.addExpectParam(new ExpectParam(name, new ExpectListParam(new IntParamType()), true));
		}
	}

	public static Parameters getSupportedParameters() {
		return saSupportedParams.getParameters();
	}
}
