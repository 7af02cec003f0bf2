/*
 * Declares each parameter the data-preparation step accepts, with its type, default and allowed
 * values or range. All of them go into one static ExpectParamGenerator, filled once when the class
 * loads. The static block registers general fields, then calls the filter, values-range, transpose
 * and transformation helpers in turn. getSupportedParameters returns the resulting Parameters.
 * Names come partly from TSDPParamConstants and partly from literals equal to those constants'
 * values.
 */
package com.qualara.ac.tsdp.settings;

import com.qualara.ac.acbase.ExpectParamGenerator;
import com.qualara.ac.actimeseries.datetime.DayOfWeek;
import com.qualara.ac.actimeseries.datetime.PeriodCalculateRule;
import com.qualara.ac.actimeseries.datetime.TimeInterval;
import com.qualara.ac.tsdp.distribution.DistributionMethod;
import com.qualara.ac.tsdp.manipulation.ManipFunType;
import com.qualara.ac.tsdp.missimputing.MissImputingType;
import com.qualara.analyticframework.api.parameters.ParamValue;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.componentapi.expectedparams.AnyStructParam;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectIntParam;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectListParam;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectParam;

public class TSDPSupportedParameters {

	public String copyright()
	{
		return "Copyright Example Corp. 2011";
	}
	
	/**
	 * Shared by the static block and the private helpers. The helpers add to it and are called
	 * only from the static block, so they run only during class initialization.
	 */
	private static final ExpectParamGenerator parameters = new ExpectParamGenerator();
	
	static
	{
		
		parameters.addStringParam("dateTimeField", "");
		parameters.addStringListParam("dimFieldList", new String[0]);
		parameters.addStringListParam("metricFieldList", new String[0]);
		parameters.addStringListParam("cyclicFieldList", new String[0]);
		// Enumerated strings take a default and then the accepted set; here the default UNKNOWN
		// comes from the same MRJobType enum as that set.
		parameters.addStringParam(
				"mrJobType", 
				MRJobType.UNKNOWN.toString(),
				MRJobType.allStringValues());
		parameters.addStringParam(
				"settingSource", 
				SettingSource.PARAMETERS.toString(),
				SettingSource.allStringValues());
    parameters.addIntParam(TSDPParamConstants.USER_SPECIFIED_PERIOD,
    		0, 0, Integer.MAX_VALUE);
		
		parameters.addParam(createFilterParamList());
		addValuesRangeParams();
		addTransposeParams();
		addTransformationParams();
		
		// Integer parameters read as default, lower bound, upper bound: here the default is 10000
		// and the value must be at least 101.
		parameters.addIntParam(
				TSDPParamConstants.MAX_NUM_OF_DISTINCT_VALUES, 
				10000, 101, Integer.MAX_VALUE);
		parameters.addBoolParam(
				TSDPParamConstants.COLLECT_VALS_FOR_DIM, 
				false);
		parameters.addIntParam(
				TSDPParamConstants.MAX_TIME_POINTS_LIMIT, 
				100000, 3, Integer.MAX_VALUE);
	}
	
	public static Parameters getSupportedParameters()
	{
		return parameters.getParameters();
	}
	
	private static void addValuesRangeParams()
	{
		parameters.addStringParam(
				"valuesSelStrategy", 
				ValuesSelStrategy.NONE.toString(), 
				ValuesSelStrategy.allStringValues());
		// Plain ExpectParam entries carry no default; stdStartTime and stdEndTime each take a
		// single integer.
		parameters.addExpectParam(new ExpectParam(
				"stdStartTime", 
				new ExpectIntParam(), 
				true));
		parameters.addExpectParam(new ExpectParam(
				"stdEndTime", 
				new ExpectIntParam(), 
				true));
		
		// The (Long) cast gives the null argument a type, so the Long-typed ExpectIntParam
		// constructor is chosen. The nonStd times take a list of integers rather than one.
		parameters.addExpectParam(new ExpectParam(
				"nonStdStartTime", 
				new ExpectListParam(new ParamValue[]{new ExpectIntParam((Long) null)}), 
				true));
		parameters.addExpectParam(new ExpectParam(
				"nonStdEndTime", 
				new ExpectListParam(new ParamValue[]{new ExpectIntParam((Long) null)}),
				true));
				
		parameters.addIntParam("offset", 0, 0, Integer.MAX_VALUE);
		parameters.addIntParam("numOfKeptValues", 5000, 2, Integer.MAX_VALUE);
	}
	
	private static void addTransposeParams()
	{
		parameters.addBoolParam("encodeSeriesID", true);
		parameters.addIntParam("numOfRecordsPerEmit", 1000, 1, 1000000);
		
		parameters.addBoolParam("autoAdjustPerformance", true);
		parameters.addIntParam("numSeriesPerReducer", 10000, 1, Integer.MAX_VALUE);
		parameters.addIntParam("numOfValuesPerTimeInOneBlock", 20, 1, Integer.MAX_VALUE);
		// A real parameter with default 1.0 and no upper limit, since the upper bound is positive
		// infinity.
		parameters.addRealParam("mapperGroupRatio", 1.00d, 0d, Double.POSITIVE_INFINITY);
		
		parameters.addExpectParam(new ExpectParam(
				"groupType", 
				new AnyStructParam(), 
				true));
		
		// The input and output intervals draw their allowed values from different TimeInterval
		// lists, inputStringValues() and allStringValues(); both default to UNKNOWN.
		parameters.addStringParam(
				"inputInterval", 
				TimeInterval.UNKNOWN.toString(), 
				TimeInterval.inputStringValues());
		parameters.addStringParam(
				"outputInterval", 
				TimeInterval.UNKNOWN.toString(), 
				TimeInterval.allStringValues());
		// Week and day bounds follow the calendar: 1 to 7 days, up to 24 points or hours per day,
		// and a start hour of 0 to 23.
		parameters.addIntParam("numOfDaysPerWeek", 7, 1, 7);
		parameters.addStringParam(
				"startDayOfWeek", 
				DayOfWeek.SUNDAY.toString(), 
				DayOfWeek.allStringValues());
		parameters.addIntParam("numOfValidPointsPerDay", 24, 1, 24);
		parameters.addIntParam("numOfHoursPerDay", 24, 1, 24);
		parameters.addIntParam("startHourOfDay", 0, 0, 23);
		parameters.addIntParam("increments", 1, 1, Integer.MAX_VALUE);
    parameters.addStringParam(TSDPParamConstants.PERIOD_CALCULATE_RULE,
                              PeriodCalculateRule.OPT_0.toString(),
                              PeriodCalculateRule.allStringValues());
		// The anonymous ExpectIntParam subclass sets minValue and maxValue in an instance
		// initializer, so each list element is bounded: periods from 1 and offsets from 0, both up
		// to Long.MAX_VALUE.
		parameters.addExpectParam(new ExpectParam(
				"cycPeriodList", 
				new ExpectListParam(new ExpectIntParam(){{minValue = 1L; maxValue = Long.MAX_VALUE;}}), 
				true));
		parameters.addExpectParam(new ExpectParam(
				"cycOffsetList", 
				new ExpectListParam(new ExpectIntParam(){{minValue = 0L; maxValue = Long.MAX_VALUE;}}),
				true));
		parameters.addIntParam("aggreLevel", 0, 0, Integer.MAX_VALUE);
		parameters.addExpectParam(new ExpectParam(
				"innerPeriodOffset",
				new ExpectIntParam(), 
				true));
	}
	
	private static void addTransformationParams()
	{
		// Both thresholds accept 0.0. Only the missing-value one is capped at 1.0; the
		// constant-value one defaults to 0.001 and runs up to Double.MAX_VALUE.
		parameters.addRealParam(
				TSDPParamConstants.MISSING_VALUE_HANDLING_THRESHOLD,
				0.5d, 0.0d, 1.0d);
	
		parameters.addRealParam(
				TSDPParamConstants.CONSTANT_VALUE_HANDLING_THRESHOLD, 
				0.001d, 0.0d, Double.MAX_VALUE);
	
		parameters.addBoolParam(TSDPParamConstants.EXPORT_SERIES_QUALITY, false);

		parameters.addStringParam(
				TSDPParamConstants.MISS_IMPUT_TYPE, 
				MissImputingType.LINEAR_INTERP.toString(), 
				MissImputingType.allStringValues());
		// kMeanParam and kMedianParam both default to 2 with a minimum of 1.
		parameters.addIntParam("kMeanParam", 2, 1, Integer.MAX_VALUE);
		parameters.addIntParam("kMedianParam", 2, 1, Integer.MAX_VALUE);
		parameters.addStringParam(
				"manipulationFunc", 
				ManipFunType.NONE.toString(),
				ManipFunType.allStringValues());
		// Aggregation and distribution types are free-form structures, so their inner layout is
		// not checked here.
		parameters.addExpectParam(new ExpectParam(
				"aggregationType", 
				new AnyStructParam(), 
				true));
		parameters.addBoolParam("oneDayForHoursCrossDay", false);
		parameters.addStringParam(
				"distributionMethod", 
				DistributionMethod.STEP.toString(), 
				DistributionMethod.allStringValues());
		parameters.addExpectParam(new ExpectParam(
				"distributionType", 
				new AnyStructParam(), 
				true));
	
	}
	//seriesFilterList
	private static Parameter createFilterParamList()
	{
		// Builds the filter list as a list of lists of free-form structures and passes it to
		// addParam as a ready Parameter instead of through an ExpectParam.
		return new Parameter(
				TSDPParamConstants.SERIES_FILTER_LIST, 
				new ExpectListParam(
						new ExpectListParam(
								new AnyStructParam())));
	}

}
