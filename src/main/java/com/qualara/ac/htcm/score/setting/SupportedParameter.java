/*
 * Declares the parameters the scoring component accepts, with their types, defaults and ranges and
 * whether each is optional. The static initializer builds this once into one shared
 * ExpectParamGenerator. Nested settings are described bottom-up: member ExpectParams are made
 * first, grouped into an ExpectStructParam, then registered under the top-level name, so
 * fieldSetting, forecast and fit each carry their own member schema. Class initialization finishes
 * before getSupportedParameters can run, so callers always see the complete schema.
 */
package com.qualara.ac.htcm.score.setting;

import com.qualara.ac.acbase.parameter.ExpectParamGenerator;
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

public class SupportedParameter {
    public String copyright() {
        return "Copyright Example Corp. 2011";
    }

    /**
     * One class-wide instance; every registration in the static block goes into it, so all callers
     * get the same schema.
     */
    private static final ExpectParamGenerator parameter = new ExpectParamGenerator();

    static {
    	// isDataEncoded参数
    	parameter.addBoolParam(ParameterName.IS_DATA_ENCODED,true);
    	
        // isOutputInputData参数
        parameter.addBoolParam(ParameterName.IS_OUTPUT_IPNUT_DATA,false);

        // fieldType成员
        ExpectParam fieldType = new ExpectParam(ParameterName.FIELD_TYPE,
                new ExpectStringParam(ParameterName.TARGET_INCLUDE_LIST,
                		new String[] { ParameterName.TARGET_INCLUDE_LIST,
                		ParameterName.TARGET_EXCLUDE_LIST }));
                
        //dimFieldList类型
        ExpectParam dimNameList = new ExpectParam(
                ParameterName.DIMENSION_FIELD_LIST, newStringListParam(), true);
       
        // seriesIDList Variable
        ExpectParam seriesIDList = newSeriesIDListParameter(
        		ParameterName.SERIES_ID_LIST, true); 

        // fieldNameList Variable
        ExpectParam fieldNameList = new ExpectParam(
                ParameterName.FIELD_NAME_LIST, new ExpectStructParam(
                		new Parameter[] { dimNameList, seriesIDList }), true);

        ExpectStructParam fieldSetting = new ExpectStructParam(
                new Parameter[] { fieldType, fieldNameList });
        // fieldSetting is registered as optional. Its fieldType defaults to INCLUDED_TARGET_LIST
        // and is limited to the include and exclude values, and its fieldNameList may carry
        // dimFieldList (a flat string list) and seriesIDList (a list of string lists), the shape
        // TCMScoreParameterBuilder writes.
        parameter.addExpectParam(new ExpectParam(ParameterName.FIELD_SETTING,
                fieldSetting, true));

        // 创建ForecastSetting参数forecast
        // doForecast成员
        ExpectParam forecast = new ExpectParam(ParameterName.DO_FORECAST,
                new ExpectBoolParam(true), true);
        // forecastSpan成员
        ExpectParam forecastSpan = newIntParameter(
                ParameterName.FORECAST_SPAN, 1, 1, Integer.MAX_VALUE, true);
        // forecastInterval成员
        ExpectParam forecastInterval = new ExpectParam(
                ParameterName.FORECAST_INTERVAL, new ExpectBoolParam(false),
                true);
        // forecast members are doForecast defaulting to true, forecastSpan defaulting to 1 within
        // 1 to Integer.MAX_VALUE, and forecastInterval defaulting to false, each marked optional.
        ExpectStructParam forecastStruct = new ExpectStructParam(
                new Parameter[] { forecast, forecastSpan, forecastInterval });
        parameter.addExpectParam(new ExpectParam(ParameterName.ENUM_FORECAST,
                forecastStruct, true));

        // 创建FitSetting参数fit
        // doFit成员
        ExpectParam fit = new ExpectParam(ParameterName.DO_FIT,
                new ExpectBoolParam(false), true);
        // fitInterval成员
        ExpectParam fitInterval = new ExpectParam(ParameterName.FIT_INTERVAL,
                new ExpectBoolParam(false), true);
        // fitResidual成员
        ExpectParam fitRedual = new ExpectParam(ParameterName.FIT_RESIDUAL,
                new ExpectBoolParam(false), true);
        // Every fit member defaults to false, so fitting, fit intervals and residuals stay off
        // unless a caller supplies them.
        parameter.addExpectParam(new ExpectParam(ParameterName.ENUM_FIT,
                new ExpectStructParam(new Parameter[] { fit, fitInterval,
                        fitRedual }), true));

        // confidenceLevel参数
        ExpectParam confidenLevel = newRealParameter(
                ParameterName.CONFIDENCE_LEVEL, 0.95, 0.0, 1.0, true);
        // confidenceLevel defaults to 0.95, bounded by 0.0 and 1.0 through newRealParameter.
        parameter.addExpectParam(confidenLevel);

        // outputOriginalValue参数
        ExpectParam outputOrigVal = new ExpectParam(
                ParameterName.OUTPUT_ORIGINAL_VALUE, new ExpectBoolParam(false),
                true);
        parameter.addExpectParam(outputOrigVal);
    }

    /**
     * Holds only what the static block registered, so a new parameter must be added there before
     * callers can see it.
     */
    public static Parameters getSupportedParameters() {
        return parameter.getParameters();
    }

    /**
     * Create a new int parameter.
     * 
     * @param name
     *            the name of the parameter
     * @param defaultValue
     *            the default value of the parameter
     * @param optional
     *            is optional or not
     * @return a new int parameter
     */
    private static ExpectParam newIntParameter(String name, int defaultValue,
            final int min, final int max, boolean optional) {
        // An anonymous subclass sets the inherited minValue and maxValue in an instance
        // initializer, widening the int bounds to long; for example, max Integer.MAX_VALUE becomes
        // 2147483647L.
        return new ExpectParam(name, new ExpectIntParam(defaultValue) {
            {
                minValue = (long) min;
                maxValue = (long) max;
            }
        }, optional);
    }

    /**
     * Create a new real parameter.
     * 
     * @param name
     *            the name of the parameter
     * @param defaultValue
     *            the default value of the parameter
     * @param optional
     *            is optional or not
     * @return a new real parameter
     */
    private static ExpectParam newRealParameter(String name,
            double defaultValue, final double min, final double max,
            boolean optional) {
        // Same anonymous-subclass pattern for reals, but both OrEquals flags are cleared for every
        // real parameter made through this helper, not only for confidenceLevel.
        return new ExpectParam(name, new ExpectRealParam(defaultValue) {
            {
                minValue = min;
                maxValue = max;
                
                // confidenceLevel should between 0 and 1, so :
                greaterThanOrEquals = false;
                lessThanOrEquals = false;
            }
        }, optional);
    }

    /**
     * Create a new string list parameter
     * 
     * @return a new string list parameter
     */
    private static ExpectListParam newStringListParam() {
        // A single ExpectStringParam acts as the element template, describing a flat list of
        // strings, which is used for dimFieldList.
        return new ExpectListParam(new ParamValue[] { new ExpectStringParam() });

    }
    
    /**
     * Nests the string-list template inside an outer list, describing a list of string lists such
     * as [[a,b],[c]] for seriesIDList.
     */
    private static ExpectParam newSeriesIDListParameter(String name,boolean optional){
    	   ExpectListParam[] innerList = {
                   new ExpectListParam(new ParamValue[] { new ExpectStringParam() })};
    	   return new ExpectParam(name, new ExpectListParam(innerList),optional);
    }
}
