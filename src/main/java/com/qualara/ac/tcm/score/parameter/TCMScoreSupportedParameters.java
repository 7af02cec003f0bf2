package com.qualara.ac.tcm.score.parameter;

import com.qualara.ac.acbase.ExpectParamGenerator;
import com.qualara.ac.tcm.ParallelMode;
import com.qualara.ac.tcm.score.mr.MRJobType;
import com.qualara.analyticframework.api.parameters.ParamValue;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectBoolParam;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectIntParam;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectListParam;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectParam;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectRealParam;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectStringParam;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectStructParam;

/**
 * The parameters of the TCM score director and its components, as ParametersParser reads them.
 * A parameter whose absence makes ParametersParser use a fixed value has that value as its
 * default; a parameter whose absence leaves the TCMScoreSettings default untouched (the flags and
 * the internal map-reduce parameters the director passes to its components) has no default.
 */
public class TCMScoreSupportedParameters {

    public String copyright() {
        return "Copyright Example Corp. 2011";
    }

    /**
     * Filled once in the static block below; every call returns parameters from this generator.
     */
    private static final ExpectParamGenerator parameter = new ExpectParamGenerator();

    static {
        // flags of the input data
        parameter.addExpectParam(new ExpectParam("isDataEncoded", new ExpectBoolParam(), true));
        parameter.addExpectParam(new ExpectParam("isOutputInputData", new ExpectBoolParam(), true));

        // fieldSetting{fieldType, fieldNameList{dimFieldList, seriesIDList}}: the targets to
        // include or exclude. Within it, fieldType, fieldNameList and seriesIDList are required,
        // dimFieldList (the order of the dimension values in each series ID) is optional.
        ExpectParam fieldType = new ExpectParam("fieldType",
                new ExpectStringParam(null, FieldType.allStringValues()), false);
        ExpectParam dimFieldList = new ExpectParam("dimFieldList", newStringListParam(), true);
        ExpectParam seriesIDList = new ExpectParam("seriesIDList",
                new ExpectListParam(new ParamValue[] { newStringListParam() }), false);
        ExpectParam fieldNameList = new ExpectParam("fieldNameList",
                new ExpectStructParam(new Parameter[] { dimFieldList, seriesIDList }), false);
        parameter.addExpectParam(new ExpectParam("fieldSetting",
                new ExpectStructParam(new Parameter[] { fieldType, fieldNameList }), true));

        parameter.addBoolParam("re-estimate", false);

        // forecast{doForecast, forecastSpan, forecastInterval, forecastParallelMode}
        ExpectParam doForecast = new ExpectParam("doForecast", new ExpectBoolParam(true), true);
        ExpectParam forecastSpan = newIntParameter("forecastSpan", Integer.valueOf(1), 1, Integer.MAX_VALUE);
        ExpectParam forecastInterval = new ExpectParam("forecastInterval", new ExpectBoolParam(false), true);
        ExpectParam forecastParallelMode = new ExpectParam("forecastParallelMode",
                new ExpectStringParam(ParallelMode.AUTO_SELECT.toString(), ParallelMode.allStringValues()), true);
        parameter.addExpectParam(new ExpectParam("forecast", new ExpectStructParam(new Parameter[] {
                doForecast, forecastSpan, forecastInterval, forecastParallelMode }), true));

        // fit{doFit, fitInterval, fitResidual, fitStartPosition}
        ExpectParam doFit = new ExpectParam("doFit", new ExpectBoolParam(false), true);
        ExpectParam fitInterval = new ExpectParam("fitInterval", new ExpectBoolParam(false), true);
        ExpectParam fitResidual = new ExpectParam("fitResidual", new ExpectBoolParam(false), true);
        ExpectParam fitStartPosition = new ExpectParam("fitStartPosition", new ExpectIntParam(), true);
        parameter.addExpectParam(new ExpectParam("fit", new ExpectStructParam(new Parameter[] {
                doFit, fitInterval, fitResidual, fitStartPosition }), true));

        // a level strictly between 0 and 1
        parameter.addRealParam("confidenceLevel", 0.95, 0.0, 1.0, false, false);

        parameter.addBoolParam("outputOriginalValue", false);
        parameter.addBoolParam("outputFutureFlag", false);

        // Internal parameters the director sets for the map and reduce components.
        parameter.addExpectParam(new ExpectParam("currentMapReduceJobType",
                new ExpectStringParam(null, MRJobType.allStringValues()), true));
        parameter.addExpectParam(newIntParameter("currentForecastStepNumber", null, 1, Integer.MAX_VALUE));
        parameter.addExpectParam(newIntParameter("mapMaxReestimateModels", null, 1, Integer.MAX_VALUE));
        parameter.addExpectParam(newIntParameter("mapMaxFitModels", null, 1, Integer.MAX_VALUE));
        parameter.addExpectParam(newIntParameter("mapMinFitModels", null, 1, Integer.MAX_VALUE));
        parameter.addExpectParam(newIntParameter("mapMaxForecastModels", null, 1, Integer.MAX_VALUE));
        parameter.addExpectParam(newIntParameter("mapRedMinForecastModels", null, 1, Integer.MAX_VALUE));
        parameter.addExpectParam(newIntParameter("MaxMultiStepForecastModels", null, 1, Integer.MAX_VALUE));
        parameter.addExpectParam(new ExpectParam("useGraph", new ExpectBoolParam(), true));
        parameter.addExpectParam(new ExpectParam("doMultiStepsForecast", new ExpectBoolParam(), true));
        parameter.addExpectParam(new ExpectParam("isDataParallelMode", new ExpectBoolParam(), true));
    }

    /**
     * @return the supported parameters of the TCM score
     */
    public static Parameters getSupportedParameters() {
        return parameter.getParameters();
    }

    /**
     * An optional integer parameter within [min, max]; a null default leaves it without one.
     */
    private static ExpectParam newIntParameter(String name, Integer defaultValue, final int min, final int max) {
        // The bounds are set in the instance initializer, after the constructor took the default.
        return new ExpectParam(name, new ExpectIntParam(defaultValue) {
            {
                minValue = Long.valueOf(min);
                maxValue = Long.valueOf(max);
            }
        }, true);
    }

    /**
     * A list of strings, e.g. the dimension field names or one series ID.
     */
    private static ExpectListParam newStringListParam() {
        return new ExpectListParam(new ParamValue[] { new ExpectStringParam() });
    }
}
