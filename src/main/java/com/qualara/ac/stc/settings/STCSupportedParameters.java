/*
 * Builds one static table of the accepted STC parameters, with defaults and value bounds, when the
 * class loads, and hands it out through getSupportedParameters. STCSettings.parseAndValidation
 * reads values by these same names, so a parameter renamed or added here must be renamed or read
 * there as well. The list parameters for time and cycles are declared here only for element
 * ranges; their lengths are checked in STCSettings.
 */
package com.qualara.ac.stc.settings;

import com.qualara.ac.acbase.parameter.ExpectParamGenerator;
import com.qualara.analyticframework.api.parameters.ParamValue;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectIntParam;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectListParam;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectParam;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectRealParam;

/**
 * STC parameter names generator. Define the supported parameter names.
 * 
 */
public class STCSupportedParameters {

	/**
	 * Return Copy right message
	 */
	public String copyright() {
		return "Copyright IBM Corp. 2011";
	}

	/**
	 * STC parameter generator
	 */
	private static final ExpectParamGenerator supportedParams;
	static {
		supportedParams = new ExpectParamGenerator();

		supportedParams.addStringParam("targetField", "");
		supportedParams.addStringListParam("locationFieldList", new String[]{});
		supportedParams.addStringListParam("timeField", new String[]{});
		supportedParams.addStringParam("locationLabel", "");
		// The default of 3 matches the clusterNumber initializer in STCSettings; 2 and 50 bound
		// the accepted count.
		supportedParams.addIntParam("numClusters", 3, 2,
				50, true, true);
		supportedParams.addRealParam("theta", 0.5, 0.0, 1.0,
				true, true);
		supportedParams.addIntParam("numNeighbors", 4, 1,
				8, true, true);
		supportedParams.addIntParam("numBasisPolynomials",
				3, 1, 7, true, true);
		supportedParams.addBoolParam("adjustScale", false);
		supportedParams.addBoolParam("autoAdjustTheta",
				false);
		supportedParams.addIntParam("numOfThetaValues",
				10, 5, 20, true, true);
		// The default seed equals the randomSeed initializer in STCSettings, so both paths start
		// from the same seed.
		supportedParams.addLongParam("randomSeed", 738291L,
				1L, Long.MAX_VALUE, true, false);
		
		// startTime list
		supportedParams.addExpectParam(new ExpectParam(
				"startTime", new ExpectListParam(new ParamValue[] { new ExpectRealParam() {
					{
						// Each startTime element must be a nonnegative real; STCSettings later
						// requires one element per time field.
						minValue = 0.0;
						maxValue = Double.MAX_VALUE;
					}
				} }), true));

		// endTime list
		supportedParams.addExpectParam(new ExpectParam(
				"endTime", new ExpectListParam(new ParamValue[] { new ExpectRealParam() {
					{
						minValue = 0.0;
						maxValue = Double.MAX_VALUE;
					}
				} }), true));
		
		// cyclic period list
		supportedParams.addExpectParam(new ExpectParam(
				"cycPeriodList", new ExpectListParam(
						new ParamValue[] { new ExpectIntParam() {

							{
								// A period of at least 2 mirrors STCSettings, which rejects any
								// period of 1 or less.
								minValue = 2L;
								maxValue = Long.MAX_VALUE;
							}
						}

						}), true));
		
		// cyclic offset list
		supportedParams.addExpectParam(new ExpectParam(
				"cycOffsetList", new ExpectListParam(
						new ParamValue[] { new ExpectIntParam() {

							{
								// Offsets may start at 0, matching the rejection of negative
								// offsets in STCSettings.
								minValue = 0L;
								maxValue = Long.MAX_VALUE;
							}
						}

						}), true));

		// define valid job type as a parameter
		supportedParams.addStringParam(STCParamNames.MR_JOB_TYPE,
				STCParamNames.MR_JOB_PREPARE,
				new String[] { STCParamNames.MR_JOB_PREPARE,
						STCParamNames.MR_JOB_INITCOMP,
						STCParamNames.MR_JOB_ESTIMATION });

	}

	/**
	 * Get generated parameters.
	 * 
	 * @return parameters.
	 */
	public static Parameters getSupportedParameters() {
		// Every caller reads from the one generator built in the static block above.
		return supportedParams.getParameters();
	}

}
