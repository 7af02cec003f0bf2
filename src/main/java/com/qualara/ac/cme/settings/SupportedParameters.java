/*
 * Registers the clustering parameter keys, with their types, defaults and bounds, in one shared
 * generator when the class loads, and returns the resulting parameter set on request.
 */
package com.qualara.ac.cme.settings;

import com.qualara.ac.acbase.parameter.ExpectParamGenerator;
import com.qualara.analyticframework.api.parameters.Parameters;

/**
 * Interior operator parameters of clustering
 * 
 */
public class SupportedParameters {
	/** Generator to get supported parameters */
	private static final ExpectParamGenerator supportParams = new ExpectParamGenerator();
	static {
		// The static block runs once at class load, so every call to getSupportedParameters sees
		// the same registered keys.
		addFieldSettingsParams();
		addOtherSettingsParams();
	}

	/** Get supported parameter list of clustering */
	public static Parameters getSupportedParameters() {
		return supportParams.getParameters();
	}

	private static void addOtherSettingsParams() {
		// The defaults here match the initial values in Settings: 40 bins, 5 external-evaluation
		// bins, 0.05 significance, top 3 fields and beta 1.0.
		supportParams.addIntParam(ParamTags.NUM_BINS_OF_DISTRIBUTION, 40, 0,
				Integer.MAX_VALUE, false, false);
		
		// The lower bound for external-evaluation bins is 2 rather than 0, and its first boolean
		// flag is true, unlike every other numeric entry.
		supportParams.addIntParam(ParamTags.NUM_BINS_OF_EXTERNALEVALUATION, 5, 2,
				Integer.MAX_VALUE, true, false);

		supportParams.addRealParam(ParamTags.SIGNIFICANCE, 0.05D, 0.d, 1.d,
				false, false);
		
		supportParams.addIntParam(ParamTags.TOP_N_FIELDS, 3, 0,
				Integer.MAX_VALUE, false, false);
		
		supportParams.addRealParam(ParamTags.FMEASURE_BETA, 1.0D, 0.0D,
				Double.MAX_VALUE, false, false);
	
	}


	private static void addFieldSettingsParams() {
		supportParams.addStringListParam(ParamTags.EVALUATION_FIELD_LIST);
		
		supportParams.addStringListParam(ParamTags.GROUP_PROFILE_CLUSTER_FIELD_LIST);
		
	}
}
