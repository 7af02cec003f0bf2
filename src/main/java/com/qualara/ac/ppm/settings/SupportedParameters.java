/*
 * Declares in a static initializer the parameters the settings accept, each with its type, default
 * and allowed range. getSupportedParameters exposes them as a Parameters object. The names here
 * are the keys that SettingParser.parse() reads.
 */
package com.qualara.ac.ppm.settings;

import com.qualara.ac.acbase.parameter.ExpectParamGenerator;
import com.qualara.analyticframework.api.parameters.Parameters;

public class SupportedParameters {
	public String copyright() {
		return "Copyright Sample Vendor 2011";
	}

	private final static ExpectParamGenerator supportParams = new ExpectParamGenerator();
	static {
		// The empty-string defaults for the three single-field parameters leave them unset, and
		// parse() rejects them as required.
		supportParams.addStringParam("targetField", "");
		// An empty inputFieldList is accepted when intercept is true, while an empty
		// locationFieldList is always rejected by parse().
		supportParams.addStringListParam("inputFieldList", new String[] {});
		supportParams.addStringListParam("locationFieldList", new String[] {});
		supportParams.addStringParam("areaSizeField", "");
		supportParams.addStringParam("timeIndexField", "");
		supportParams.addBoolParam("intercept", true);
		supportParams.addBoolParam("computeTypeIII", true);
		supportParams.addBoolParam("computeLocationCluster", true);
		supportParams.addRealParam("similarityThreshold", 0.2, 0.0, 1.0, false, false);
		// Integer parameters take a name, a default, a minimum, a maximum and two flags.
		supportParams.addIntParam("topNCluster", 10, 1, 100, true, true);
		supportParams.addIntParam("arLag", 1, 1, 5, true, true);
		supportParams.addRealParam("significanceLevel", 0.05, 0.0, 1.0, false, false);
		// confidence level from 95% to 0.05
		supportParams.addRealParam("confidenceLevel", 95.0, 0.0, 100.0, false, false);
		supportParams.addRealParam("missingRecordsRatio", 0.05, 0.0, 1.0, false, false);
		supportParams.addIntParam("targetCountThreshold", 10, 1, Integer.MAX_VALUE, true,
				true);
		supportParams.addIntParam("dataSizeThreshold", 5000, 0, Integer.MAX_VALUE, true,
				true);
		// The default tolerance is 1e-12, with no finite upper limit beyond Double.MAX_VALUE.
		supportParams.addRealParam("compTolerance", 0.000000000001, 0.0, Double.MAX_VALUE,
				false, true);
		supportParams.addIntParam("excludeStrCategories", 100, 1, Integer.MAX_VALUE, true,
				true);
		supportParams.addIntParam("convertNumCategories", 24, 1, Integer.MAX_VALUE, true,
				true);
		supportParams.addIntParam("modelEffectTestThreshold", 300, 0, Integer.MAX_VALUE,
				true, true);
	}

	public static Parameters getSupportedParameters() {
		return supportParams.getParameters();
	}
}
