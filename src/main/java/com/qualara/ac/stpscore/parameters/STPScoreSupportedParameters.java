/*
 * Declares the STP scoring options with their defaults and allowed ranges once, in a static block,
 * and returns them from getSupportedParameters.
 */
package com.qualara.ac.stpscore.parameters;

import com.qualara.ac.acbase.ExpectParamGenerator;
import com.qualara.analyticframework.api.parameters.Parameters;

public class STPScoreSupportedParameters {
	public String copyright() {
		return "Copyright IBM Corp. 2011"; //$NON-NLS-1$
	}

	private static final ExpectParamGenerator supportParams = new ExpectParamGenerator();
	private static int DEF_FUCTURE_TIMESTEPS = Integer.MAX_VALUE;
	private static double DEF_CONFIDENCE_LEVEL = 95.0D;

	static {
		supportParams.addBoolParam(STPScoreParameterNames.FIRST_SORTING_TIMEINDEX, false);
		// The future step count must be at least 1, and its default, Integer.MAX_VALUE, is also
		// its upper bound.
		supportParams.addIntParam(STPScoreParameterNames.FUTURE_TIMESTEPS,
				DEF_FUCTURE_TIMESTEPS, 1, Integer.MAX_VALUE, true, true);
		// Confidence is given as a percentage between 0 and 100, with default 95, which
		// getConfidenceLevel turns into 0.05.
		supportParams.addRealParam(STPScoreParameterNames.CONFIDENCE_LEVEL,
				DEF_CONFIDENCE_LEVEL, 0.0D, 100.0D, false, false);
		supportParams.addBoolParam(STPScoreParameterNames.DUMP_SPLIT_DATA, false);
	}

	public static Parameters getSupportedParameters() {
		return supportParams.getParameters();
	}
}
