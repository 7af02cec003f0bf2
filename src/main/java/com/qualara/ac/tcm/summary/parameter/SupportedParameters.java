/*
 * Builds, once when the class loads, the description of the parameters the model selector accepts:
 * their defaults, the allowed strings and the integer ranges. getSupportedParameters returns that
 * shared set.
 */
package com.qualara.ac.tcm.summary.parameter;

import com.qualara.ac.acbase.ExpectParamGenerator;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectIntParam;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectParam;

public class SupportedParameters {
    public String copyright() { return "Copyright Example Vendor 2011"; }

	private static final ExpectParamGenerator parameter;

	static {
		parameter = new ExpectParamGenerator();
		parameter.addStringParam("fitStat", "RMSE", new String[] { "RSQUARE",
				"RMSPE", "RMSE", "BIC","AIC" });
		parameter.addStringParam("topType", "N", new String[] { "N", "PCT" });
		// No range is declared here. ParametersParser checks value against the chosen topType.
		parameter.addRealParam("value", Double.valueOf(10));
		
		
		// With these arguments, minSelectModels is optional, defaults to 100 and accepts 1 through
		// 1000.
		ExpectParam mapMinFitModels = newIntParameter("minSelectModels", 100, 1, 1000, true);
		parameter.addExpectParam(mapMinFitModels);
		
		ExpectParam threshold4StartMR = newIntParameter("startMRJobThreshold", 100, 1, 1000, true);
		parameter.addExpectParam(threshold4StartMR);
		

	}

	public static Parameters getSupportedParameters() {
		return parameter.getParameters();
	}

	/**
	 * Wraps an ExpectIntParam carrying the given default and the inclusive bounds min..max under
	 * the given name.
	 */
	private static ExpectParam newIntParameter(final String name,
					final int defaultValue, final int min, final int max,
					boolean optional) {
		// the allowed range is set in the anonymous subclass's initializer
		ExpectParam param = new ExpectParam(
						name,
						new ExpectIntParam(
							Integer.valueOf(defaultValue)) {
				{
					minValue = (long) min;
					maxValue = (long) max;
				}
			}, optional);

		return param;
	}
}
