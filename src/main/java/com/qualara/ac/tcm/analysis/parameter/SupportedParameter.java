/*
 * Builds three parameter schemas, for RCA, outlier detection (OD) and StemAssessment (SA), once in
 * the static initializer, and returns them through the three static getters. The OD schema is also
 * nested into the RCA schema as its "outlierDetection" struct entry. addValuesRangeParams gives OD
 * and SA the same four start and end time entries. All three generators are static finals filled
 * only in the static block, so the getters need no setup call before use.
 */
package com.qualara.ac.tcm.analysis.parameter;

import com.qualara.ac.acbase.ExpectParamGenerator;
import com.qualara.analyticframework.api.parameters.ParamValue;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.parameters.values.types.IntParamType;
import com.qualara.analyticframework.api.parameters.values.types.RealParamType;
import com.qualara.analyticframework.api.parameters.values.types.StringParamType;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectIntParam;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectListParam;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectParam;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectStructParam;

/**
 * supported parameters
 */
public class SupportedParameter {
	/** Copyright information */
	public String copyright() {
		return "Copyright IBM Corp. 2011";
	}

	/**
	 * Filled only in the static block below; getRCASupportedParameters reads it.
	 */
	private static final ExpectParamGenerator rcaParameters;
	
	private static final ExpectParamGenerator odParameters;
	
	private static final ExpectParamGenerator saParameters;
	
	static {
		// Both generators are created first because odParameters is filled partway through the
		// block and then wrapped into an RCA struct entry.
		rcaParameters = new ExpectParamGenerator();
		odParameters = new ExpectParamGenerator();
		rcaParameters.addBoolParam("isDataEncoded", true);
		rcaParameters.addBoolParam("isStopWhenNoOutlierTimePoints", true);
		// target time series
		rcaParameters.addExpectParam(new ExpectParam("targetTimeSeries", 
				new ExpectListParam(new StringParamType())));
		
		// A flat list of integers, unlike nonStdOutlierTimePoints below, which is a list of
		// integer lists.
		rcaParameters.addExpectParam(new ExpectParam("stdOutlierTimePoints", 
				new ExpectListParam(new IntParamType()), true));
		
		// The one-element array gives the element type of the outer list, so each entry of
		// nonStdOutlierTimePoints is itself a list of integers.
		ParamValue[] innerListNonStdFurthestTime = { new ExpectListParam(new IntParamType()) };
		rcaParameters.addExpectParam(new ExpectParam("nonStdOutlierTimePoints", 
				new ExpectListParam(innerListNonStdFurthestTime), true));
		
		rcaParameters.addBoolParam("autoOutlierDetection", false);
		
		rcaParameters.addIntParam("oldestGeneration", 3, 1, 5, true, true);

		// The key is spelled "substituedValuesMethod", and callers must use that exact string. Its
		// default is ALL_PREDICTED, while RCASettings and SASettings both start their method field
		// at FIRST_PREDICTED.
		rcaParameters.addStringParam("substituedValuesMethod", 
				SubstitutedValuesMethod.ALL_PREDICTED.toString(), 
				new String[] {
				SubstitutedValuesMethod.FIRST_PREDICTED.toString(), 
				SubstitutedValuesMethod.ALL_PREDICTED.toString()
				});
		
		// outlier detection
		addValuesRangeParams(odParameters);
		odParameters.addRealParam("threshold", 0.95, 0.5, 1.0);
		// The struct is built from odParameters' list at this point, after the range and threshold
		// entries; isDataEncoded and targetTimeSeries are added to odParameters only afterwards.
		ExpectStructParam odStructParam = new ExpectStructParam(odParameters.getParameterList());
		rcaParameters.addExpectParam(new ExpectParam("outlierDetection", odStructParam, true));
		odParameters.addBoolParam("isDataEncoded", true);
		
		// target time series
		ParamValue[] innerList = { new ExpectListParam(new StringParamType()) };
		// Unlike the RCA entry of the same name, which is a flat string list, this
		// targetTimeSeries is a list of string lists, matching the List<List<String>> field in
		// SASettings.
		odParameters.addExpectParam(new ExpectParam("targetTimeSeries", 
				new ExpectListParam(innerList), true));
		
		// StemAssessment
		saParameters = new ExpectParamGenerator();
		saParameters.addBoolParam("isDataEncoded", true);
		// root time series
		saParameters.addExpectParam(new ExpectParam("rootTimeSeries", 
				new ExpectListParam(new StringParamType())));
		
		// start and end time point
		addValuesRangeParams(saParameters);
		
		// SA adds this furthest-time pair next to the start and end entries from
		// addValuesRangeParams; the names match stdFurthestTime and nonStdFurthestTime in
		// TimeSettings.
		saParameters.addExpectParam(new ExpectParam("stdFurthestTime", 
				new ExpectIntParam(), true));

		saParameters.addExpectParam(
				new ExpectParam("nonStdFurthestTime", 
				new ExpectListParam(new IntParamType()), true));

		// get substituted values from data series
		saParameters.addBoolParam("getSubstitutedValuesFromData", false);
		saParameters.addExpectParam(new ExpectParam("substitutedValuesSeries", 
				new ExpectListParam(new StringParamType()), true));
		
		// substituted values for data series
		saParameters.addIntParam("substitutedValuesStartIndexInSeries", 
				0, 0, Integer.MAX_VALUE, true, true);
		saParameters.addExpectParam(new ExpectParam("substitutedValues", 
				new ExpectListParam(new RealParamType()), true));
		
		// target time series
		ParamValue[] innerList2 = { new ExpectListParam(new StringParamType()) };
		saParameters.addExpectParam(new ExpectParam("targetTimeSeries", 
				new ExpectListParam(innerList2), true));
		
		// other parameters
		saParameters.addIntParam("youngestGeneration", 3, 1, 5, true, true);
		saParameters.addIntParam("maxTargetsNum", 25, 1, Integer.MAX_VALUE, true, false);
		saParameters.addStringParam("scenarioID", "");
		saParameters.addBoolParam("isConfidenceIntervals", false);
		saParameters.addBoolParam("isRawValues", false);
		saParameters.addBoolParam("isReadOnlyOriginalData", false);
		saParameters.addRealParam("confidenceLevel", 0.95, 0.0, 1.0, false, false);
	}
	
	/**
	 * Get the supported Parameters of RCA
	 * @return the supported Parameters of RCA
	 */
	public static Parameters getRCASupportedParameters() {
		return rcaParameters.getParameters();
	}

	/**
	 * Get the supported Parameters of OD
	 * @return the supported Parameters of OD
	 */
	public static Parameters getODSupportedParameters() {
		return odParameters.getParameters();
	}

	/**
	 * Get the supported Parameters of SA
	 * @return the supported Parameters of SA
	 */
	public static Parameters getSASupportedParameters() {
		return saParameters.getParameters();
	}
	
	/**
	 * Adds the four start and end entries shared by OD and SA: single integers for the standard
	 * series and integer lists for the non-standard ones. This mirrors the Long and List<Integer>
	 * fields in TimeSettings.
	 */
	private static void addValuesRangeParams(
			ExpectParamGenerator parameters) {
		// start time
		parameters.addExpectParam(new ExpectParam("stdStartTime", new ExpectIntParam(), true));
		
		// computing end time
		parameters.addExpectParam(new ExpectParam("stdEndTime", new ExpectIntParam(), true));
		
		// non-std start time
		parameters.addExpectParam(new ExpectParam("nonStdStartTime", 
				new ExpectListParam(new IntParamType()), true));
		
		// non-std end time
		parameters.addExpectParam(new ExpectParam("nonStdEndTime", 
				new ExpectListParam(new IntParamType()), true));
	}
}
