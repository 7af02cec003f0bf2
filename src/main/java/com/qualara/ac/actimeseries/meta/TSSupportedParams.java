/*
 * Names the time-series parameters and builds their expected-parameter shapes. A generator gives
 * the top-level list: a string list of dimension fields plus metric and values strings. The filter
 * helpers put one filter shape under a name the caller picks. A filter value is a list of structs,
 * each pairing a field string with a list of value strings, and every call builds a new value
 * tree.
 */
package com.qualara.ac.actimeseries.meta;

import com.qualara.ac.acbase.ExpectParamGenerator;
import com.qualara.analyticframework.api.parameters.ParamValue;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.values.ListParamValue;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectStringParam;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectStructParam;

import java.util.List;

public class TSSupportedParams {
	// Top Param
	public static final String DIM_FIELD_LIST = "dimFieldList";
	public static final String METRIC_FIELD   = "metricField";
	public static final String VALUES_FIELD   = "valuesField";
	public static final String SERIES_FILTER_LIST = "seriesFilterList";
	
	// filter param
	public static final String SERIES_FILTER = "seriesFilter";
	/**
	 * Member names inside each filter struct built by createFilterParamValue.
	 */
	public static final String SERIES_FILTER_FIELD = "field";
	public static final String SERIES_FILTER_VALUE = "values";

	
	/**
	 * Copyright.
	 * 
	 * @return the result
	 */
	public String copyright() {
		return "Copyright IBM Corp. 2011";
	}
	
	
	public static List<Parameter> getSupportedParams() {
		ExpectParamGenerator generator = new ExpectParamGenerator();
		generator.addStringListParam(DIM_FIELD_LIST);
		// Metric and values fields are single strings, each registered with an empty string.
		generator.addStringParam(METRIC_FIELD, "");
		generator.addStringParam(VALUES_FIELD, "");
		
		return generator.getParameterList();
	}
	
	
	/**
	 * Create series filter parameter
	 * 
	 * @param filterListName, filter param list name.
	 * @param filterName,  series filter name
	 * @return
	 */
	public static Parameter createFilterParamList(String filterListName, String filterName) {
		// Nests a filter parameter named filterName inside a parameter named filterListName, so
		// both names wrap the same filter shape.
		return new Parameter(filterListName, createFilterParam(filterName));
	}
	
	/**
	 * Create filter param.
	 * @return
	 */
	public static Parameter createFilterParam() {
		return new Parameter(SERIES_FILTER, createFilterParamValue());
	}
	
	public static Parameter createFilterParam(String filterName) {
		return new Parameter(filterName, createFilterParamValue());
	}
	
	/**
	 * Create filter param value.
	 * @return
	 */
	public static ParamValue createFilterParamValue() {
		// The template list holds one struct made of a field string and a list with one string
		// placeholder.
		return 	new ListParamValue(
				new ParamValue[] {
						new ExpectStructParam(
								new Parameter(SERIES_FILTER_FIELD, new ExpectStringParam("")),
								new Parameter(SERIES_FILTER_VALUE, new ListParamValue(new ParamValue[] {
										new ExpectStringParam("")
								})))
				});		
	}
	
}
