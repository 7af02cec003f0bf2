/*
 * Declares the parameter schema that the auto regression component accepts, built once in a static
 * initializer on a shared ExpectParamGenerator and returned by getSupportedParameters. It covers
 * isDataEncoded, fieldSetting.fieldNameList holding dimFieldList and seriesIDList, and a forecast
 * struct with doForecast and forecastSpan. It also covers outputOriginalValue, matching the names
 * that ParametersParser looks up.
 */
package com.qualara.ac.tcm.ar.parameter;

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
 * The supported parameters for auto regression component.
 */
public class SupportedParameters {
	
	public String copyright() {
	    return "Copyright Example Vendor 2011";
    }


	/** The auto regression parameters. **/
	private static final ExpectParamGenerator parameter = new ExpectParamGenerator();
	static {
		// is data encoded from model
		parameter.addBoolParam("isDataEncoded", true);
		
		// field settings
		ExpectParam dimNameList = new ExpectParam("dimFieldList", newStringListParam(), true);
		// seriesIDList is a list of string lists, and each inner list is one series ID with the
		// metric value last.
		ExpectParam seriesIDList = newSeriesIDListParameter("seriesIDList", true);
		ExpectParam fieldNameList = new ExpectParam("fieldNameList", 
				new ExpectStructParam(new Parameter[] { dimNameList, seriesIDList }), true);
		ExpectStructParam fieldSetting = new ExpectStructParam(new Parameter[] { 
				fieldNameList });
		parameter.addExpectParam(new ExpectParam("fieldSetting", fieldSetting, true));
		
		// forecast params
		ExpectParam forecast = new ExpectParam("doForecast", 
				new ExpectBoolParam(Boolean.valueOf(true)), true);
		// forecastSpan defaults to 1 and must lie between 1 and Integer.MAX_VALUE.
		ExpectParam forecastSpan = newIntParameter("forecastSpan", 1, 1, Integer.MAX_VALUE, true);
		ExpectStructParam forecastStruct = new ExpectStructParam(new Parameter[] { forecast, forecastSpan });
		parameter.addExpectParam(new ExpectParam("forecast", forecastStruct, true));
		
		ExpectParam outputOrigVal = new ExpectParam("outputOriginalValue", new ExpectBoolParam(
				Boolean.valueOf(false)), true);
		parameter.addExpectParam(outputOrigVal);
	}
	
	/**
	 * Gets the supported parameters for auto regression component.
	 */
	public static Parameters getSupportedParameters() {
		return parameter.getParameters();
	}
	
	private static ExpectListParam newStringListParam() {
		return new ExpectListParam(new ParamValue[] { new ExpectStringParam() });
	}
	
	private static ExpectParam newSeriesIDListParameter(String name, boolean optional) {
		// Wraps a single-string-element list schema as the element of an outer list, giving a
		// nested list of strings.
		ExpectListParam[] innerList = {new ExpectListParam(new ParamValue[] { new ExpectStringParam() })}; 
		return new ExpectParam(name, new ExpectListParam(innerList), optional);
	}
	
	private static ExpectParam newIntParameter(final String name, final int defaultValue, final int min, final int max, final boolean optional) {
		// An anonymous ExpectIntParam subclass sets the inherited minValue and maxValue as longs
		// in its instance initializer, which runs after the default-value constructor. This is why
		// min and max are final.
		return new ExpectParam(name, new ExpectIntParam(defaultValue) {{
				minValue = (long) min;
				maxValue = (long) max; 
			} }, optional);
	}
}
