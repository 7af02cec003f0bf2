/*
 * Declares every parameter the component accepts in one static ExpectParamGenerator, built once at
 * class load, and getSupportedParameters hands out the resulting Parameters. The keys come from
 * ParameterName, and the shapes match what ParameterParser casts to when it reads the values. The
 * public factories build ExpectParam entries for booleans, bounded integers and string-list
 * fields.
 */
package com.qualara.ac.htcm.modeling.setting;

import com.qualara.ac.acbase.parameter.ExpectParamGenerator;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectBoolParam;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectIntParam;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectListParam;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectParam;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectStringParam;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectStructParam;

public class SupportedParameter {
	
	public String copyright() {
		return "Copyright Acme Analytics 2011";
	}
	// parameters
	private static final ExpectParamGenerator parameter = new ExpectParamGenerator();
	
	// Build the structure of expected parameters
	static {
		
		// targetPredictor is required (optional false): a list of structs whose targetList is
		// required and whose predictorCandidateList is optional, each a list of strings.
		parameter.addExpectParam(
				new ExpectParam(
						ParameterName.targetPredictor,
						new ExpectListParam(
								new ExpectStructParam(
										newFieldParameter(ParameterName.TARGET_LIST, false),
										newFieldParameter(ParameterName.PREDICTOR_CANDIDATE_LIST, true)
								)
						),
						false
				)
		);
		
		// parameters for frontier
		parameter.addBoolParam(ParameterName.LEARN_FRONTIER, false);
		parameter.addStringListParam(ParameterName.FRONTIER, new String[0]);
		parameter.addBooleanListParam(ParameterName.TO_SEGMENT, true);
		parameter.addBooleanListParam(ParameterName.TO_AGGREGATE, true);
		parameter.addStringListParam(ParameterName.LEAF_LEVEL, new String[0]);
		
		parameter.addRealParam(ParameterName.EPSILON, 1e-9, 1e-12, 1e-5, true, true);
		parameter.addRealParam(ParameterName.CONFIDENCE_LEVEL, 0.95, 0.0, 1.0, false, false);
		parameter.addBoolParam(ParameterName.EXPORT_COVARIANCE_MATRIX, false);
		// modelsPerJob defaults to 100, the same as Setting's field, with a minimum of 1 and a
		// maximum of Integer.MAX_VALUE, and is not optional.
		parameter.addExpectParam(
				newIntParameter(
						ParameterName.MODELS_PER_JOB, 100, 1, Integer.MAX_VALUE, false
				)
		);
	}
	
	/**
	 * Returns the supported parameters
	 */
	public static Parameters getSupportedParameters() {
		return parameter.getParameters();
	}
	
	public static ExpectParam newBooleanParameter(String name, boolean defaultValue, boolean optional) {
		return new ExpectParam(name, new ExpectBoolParam(defaultValue), optional);
	}
	
	public static ExpectParam newBooleanParameter(String name, boolean optional) {
		return new ExpectParam(name, new ExpectBoolParam(), optional);
	}
	
	public static ExpectParam newIntParameter(final String name, int defaultValue, final int min, final int max, boolean optional) {
		// Double-brace initialization: an anonymous ExpectIntParam subclass whose instance
		// initializer sets the inherited minValue and maxValue, widening the int bounds to long.
		return new ExpectParam(name, new ExpectIntParam(defaultValue) {{
			minValue = (long) min;
			maxValue = (long) max;
		}}, optional);
	}
	
	/**
	 * Same bounds as above but using ExpectIntParam's no-argument constructor, so no default value
	 * is passed.
	 */
	public static ExpectParam newIntParameter(final String name, final int min, final int max, boolean optional) {
		return new ExpectParam(name, new ExpectIntParam() {{
			minValue = (long) min;
			maxValue = (long) max;
		}}, optional);
	}

	public static ExpectParam newFieldParameter(String name, boolean optional) {
		return new ExpectParam(name, new ExpectListParam(new ExpectStringParam()), optional);
	}


	
}
