/*
 * Describes, once at class load, every parameter the score component accepts, and hands that
 * description out through getSupportedParameters. The static block fills one shared generator with
 * boolean output flags, bounded integers, a string limited to a fixed list of values, a positive
 * real, and a nested TimeSeriesSettings structure. That structure is assembled in a second, local
 * generator. Its parameter list becomes the members of a struct, which is then added to the shared
 * generator. The private helpers build the optional integer and string-list entries used inside
 * that structure.
 */
package com.qualara.ac.acpmml.settings;

import com.qualara.ac.acbase.ExpectParamGenerator;
import com.qualara.analyticframework.api.parameters.ParamValue;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectBoolParam;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectIntParam;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectListParam;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectParam;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectStringParam;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectStructParam;

/**
 * contains all parameters supported by score component
 */
public class ScoreSupportedParameters {
	/**
	 * @return the copyright
	 */
	public String copyright() {
		return "Copyright Example Corp. 2011";
	}

	/**
	 * Shared static state, filled only by the static block below, so any call to
	 * getSupportedParameters sees the complete set once the class is initialized.
	 */
	private static final ExpectParamGenerator supportedParams = new ExpectParamGenerator();

	static {

		
		supportedParams.addBoolParam("isOutputInputData", false);
		supportedParams.addBoolParam("isOutputContainer", false);
		supportedParams.addBoolParam("isModelCapabilities", false);
		supportedParams.addBoolParam("isOutputAll", false);
		// scoring
		supportedParams.addBoolParam("isPrediction", true);
		supportedParams.addBoolParam("isProbability", false);
		supportedParams.addBoolParam("isProbabilityCategory", false);
		supportedParams.addBoolParam("isConfidence", true);
		supportedParams.addBoolParam("isStandardDeviation", false);
		// uplift scoring
		supportedParams.addBoolParam("isPropensity", false);
		supportedParams.addBoolParam("isRawPropensity", false);
		// c&rt scoring
		supportedParams.addBoolParam("isNodeID", false);
		// cox scoring
		supportedParams.addBoolParam("isCumHazard", false);

		// knn model
		supportedParams.addBoolParam("isNeighbor", false);
		supportedParams.addBoolParam("isDistance", false);

		supportedParams.addBoolParam("isOthers", false);
		// ensemble model
		supportedParams.addBoolParam("isEnsemble", true);
		supportedParams.addBoolParam("isBaseModels", false);
		
		// plugin model
		supportedParams.addBoolParam("isReferenceModel", false);
		
		// The upper bound is Integer.MAX_VALUE, so in effect only a minimum of 1 is enforced.
		supportedParams.addIntParam("maxPredictions", 3, 1, Integer.MAX_VALUE);
		supportedParams.addIntParam("maxCategories", 25, 1, Integer.MAX_VALUE);
		// string
		supportedParams.addStringParam("confidenceBasedOn",
				"onProbability", ScoreSettingTags.Param_ConfidenceBasedOn_Vals_List);

		// integer >=1
		supportedParams.addIntParam("futureTimeSteps", Integer.MAX_VALUE, 1, Integer.MAX_VALUE);

		// real, >0
		supportedParams.addRealParam("confidenceLevel", 0.05, Double.MIN_VALUE, Double.MAX_VALUE);

		// TCM model parameters
		ExpectParamGenerator tcmSupportedParams = new ExpectParamGenerator();
		
		// Allowed values are limited to the two in the array, and the first argument repeats one
		// of them.
		ExpectParam fieldType = new ExpectParam("fieldType", new ExpectStringParam("INCLUDED_TARGET_LIST",
				new String[] {"INCLUDED_TARGET_LIST","EXCLUDED_TARGET_LIST"}
		));
		
		// The third ExpectParam argument carries the optional flag, as newIntParameter shows, so
		// this list may be omitted.
		ExpectParam dimNameList = new ExpectParam("dimFieldList", newStringListParam(), true); 
		// Unlike dimFieldList, each element here is itself a list of strings: a nested list of
		// series identifiers.
		ExpectParam seriesIDList = newSeriesIDListParameter("seriesIDList", true);
		ExpectParam fieldNameList = new ExpectParam("fieldNameList", new ExpectStructParam(new Parameter[]{
			dimNameList, seriesIDList
		}), true);
		
		ExpectStructParam fieldSetting = new ExpectStructParam(new Parameter[]{
			fieldType, fieldNameList	
		});
		tcmSupportedParams.addExpectParam(new ExpectParam("fieldSetting", fieldSetting, true));
		
		ExpectParam forecast = new ExpectParam("doForecast", new ExpectBoolParam(true), true);
		// Range 1 to 10 with 1 as its value, set through the helper because the generator is not
		// used for struct members.
		ExpectParam forecastSpan = newIntParameter("forecastSpan", 1, 1, 10, true);
		ExpectParam forecastInterval = new ExpectParam("forecastInterval", new ExpectBoolParam(false), true);
		ExpectStructParam forecastStruct = new ExpectStructParam(new Parameter[] {
			forecast,
			forecastSpan,
			forecastInterval	
		});
		tcmSupportedParams.addExpectParam(new ExpectParam("forecast", forecastStruct, true));
		
		ExpectParam fit = new ExpectParam("doFit", new ExpectBoolParam(false), true);
		ExpectParam fitInterval = new ExpectParam("fitInterval", new ExpectBoolParam(false), true);
		tcmSupportedParams.addExpectParam(new ExpectParam("fit", new ExpectStructParam(new Parameter[] {
				fit,
				fitInterval
		}), true));
		
		// All three addExpectParam calls must run before this line, or the struct would lack the
		// fields added later.
		ExpectStructParam tcmSetting = new ExpectStructParam(tcmSupportedParams.getParameterList());//only the parameter list of the generator is used
		supportedParams.addExpectParam("TimeSeriesSettings", tcmSetting);
	}
	
	//contain specified range
	private static ExpectParam newIntParameter(String name, int defaultValue, final int min, final int max, boolean optional){
		// The double-brace initializer runs after ExpectIntParam's constructor and sets the range
		// fields on an anonymous subclass. min and max are final so the inner class can capture
		// them.
		return new ExpectParam(name, new ExpectIntParam(defaultValue){{
			this.minValue = (long) min;
			this.maxValue = (long) max;
		}},optional);
	} 
	
	private static ExpectParam newSeriesIDListParameter(String name, boolean optional) {
		// A single-element array that gives the element template of the outer list: a list of
		// strings.
		ExpectListParam[] innerList = {
			new ExpectListParam(new ParamValue[]{new ExpectStringParam()})
		};
		return new ExpectParam(name, new ExpectListParam(innerList), optional);
	}
	
	private static ExpectListParam newStringListParam() {
		return new ExpectListParam(new ParamValue[] {new ExpectStringParam()});
	}
	
	/**
	 * @return the supported parameters in score component
	 */
	public static Parameters getSupportedParameters() {
		return ScoreSupportedParameters.supportedParams.getParameters();
	}

}
