/*
 * Declares the parameters the time-interval detector accepts, each with its type, default and
 * limits. The list is built once when the class is initialized and handed out through a static
 * getter.
 */
package com.qualara.ac.actimeseries.datetime.detect;

import com.qualara.ac.acbase.ExpectParamGenerator;
import com.qualara.ac.actimeseries.datetime.PeriodCalculateRule;
import com.qualara.analyticframework.api.parameters.ParamValue;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectListParam;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectParam;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectStringParam;

import java.util.List;

public class TIDSupportedParams {

	public String copyright() {
		return "Copyright Example Software 2011"; //$NON-NLS-1$
	}
	
	private static final ExpectParamGenerator supportParams 
		= new ExpectParamGenerator();
	
	static {
		// date time fields
		supportParams.addStringListParam("stdDateTimeFieldList", new String[0]);
		// A list whose elements are themselves lists of strings, so several groups of field names
		// can be given.
		supportParams.addExpectParam(
				new ExpectParam(
						"nonStdDateTimeFieldList",
						new ExpectListParam(
								true,
								new ParamValue[] {
										new ExpectListParam(
												new ParamValue[] {
														new ExpectStringParam("", new String[0])
												})
								}),
						// optional: TIDetectorSettings reads it only when it is given
						true));
		//general settings
		supportParams.addIntParam("numOfSamples", 5000, 1, 10000);
		// The default is the string form of PeriodCalculateRule.OPT_0, and the allowed values are
		// those returned by allStringValues.
		supportParams.addStringParam("periodCalculateRule", 
				PeriodCalculateRule.OPT_0.toString(), 
				PeriodCalculateRule.allStringValues());
		// maxNumOfTimeFields defaults to 5 within 1 to 50. As with numOfSamples (5000 within 1 to
		// 10000), integer parameters take the default first, then the lower and upper bound.
		supportParams.addIntParam("maxNumOfTimeFields", 5, 1, 50);
		//thresholds
		supportParams.addRealParam("thresholdAlpha", 0.9, 0.0, 1.0, false, false);
		supportParams.addRealParam("thresholdBeta", 0.9, 0.0, 1.0, false, false);
		supportParams.addIntParam("tfDiffNumValueThreshold", 8, 1, 100);
		supportParams.addRealParam("tmMissingValueThreshold", 0.5, 0.0, 1.0, false, false);
	}
	
	/**
	 * get all the support params
	 */
	public static List<Parameter> getSupportedParams() {
		return supportParams.getParameterList();
	}
}
