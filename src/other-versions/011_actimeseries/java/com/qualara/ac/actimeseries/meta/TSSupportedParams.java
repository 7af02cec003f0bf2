/*
 * Declares the parameter names and expected-parameter shapes for time-series components.
 * getSupportedParams uses ExpectParamGenerator to build a string-list dimension parameter and two
 * string parameters, all with empty defaults. The filter helpers build a parameter whose value is
 * a list holding one struct template: a string field plus a list of string values.
 */
package com.qualara.ac.actimeseries.meta;

import com.qualara.ac.acbase.parameter.ExpectParamGenerator;
import com.qualara.analyticframework.api.parameters.ParamValue;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.values.ListParamValue;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectStringParam;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectStructParam;

import java.util.List;

public class TSSupportedParams {

    public String copyright() {
        return "Copyright IBM Corp. 2011";
    }

    public static final String DIM_FIELD_LIST = "dimFieldList";
    public static final String METRIC_FIELD = "metricField";
    public static final String VALUES_FIELD = "valuesField";
    public static final String SERIES_FILTER_LIST = "seriesFilterList";
    public static final String SERIES_FILTER = "seriesFilter";
    public static final String SERIES_FILTER_FIELD = "field";
    public static final String SERIES_FILTER_VALUE = "values";

    public static List<Parameter> getSupportedParams() {
        ExpectParamGenerator paramGen = new ExpectParamGenerator();
        // The empty array is the default, so no dimension fields are assumed until a caller
        // supplies them.
        paramGen.addStringListParam(DIM_FIELD_LIST, new String[] {});
        paramGen.addStringParam(METRIC_FIELD, "");
        paramGen.addStringParam(VALUES_FIELD, "");
        return paramGen.getParameterList();
    }

    public static Parameter createFilterParamList(String name, String visName) {
        // Nests the filter parameter named visName as the value of an outer parameter called name,
        // so the filter sits one level down.
        return new Parameter(name, createFilterParam(visName));
    }

    public static Parameter createFilterParam() {
        return new Parameter(SERIES_FILTER, createFilterParamValue());
    }

    public static Parameter createFilterParam(String visName) {
        return new Parameter(visName, createFilterParamValue());
    }

    public static ParamValue createFilterParamValue() {
        // The one-element list holds a single template entry; each "field" and "values" string
        // expects an empty default with no allowed-value list.
        return new ListParamValue(new ParamValue[] { new ExpectStructParam(new Parameter[] {
                new Parameter(SERIES_FILTER_FIELD, new ExpectStringParam("", new String[] {})),
                new Parameter(SERIES_FILTER_VALUE, new ListParamValue(
                        new ParamValue[] { new ExpectStringParam("", new String[] {}) })) }) });
    }
}
