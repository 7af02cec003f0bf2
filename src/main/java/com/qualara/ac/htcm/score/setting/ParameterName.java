/*
 * Shared string keys for the scoring parameters: top-level names such as forecast, fit,
 * fieldSetting and confidenceLevel, the member names nested inside those structs, and the two
 * allowed fieldType values. TCMScoreParameterBuilder, ParameterParser and SupportedParameter all
 * look entries up by these exact strings, so changing one changes the key both in what is written
 * and in what is accepted.
 */
package com.qualara.ac.htcm.score.setting;

public interface ParameterName {
    public static final String ENUM_UNKNOWN = "unknown";

    // ForecastSetting参数
    public static final String ENUM_FORECAST = "forecast";

    // FitSetting参数
    public static final String ENUM_FIT = "fit";

    public static final String ENUM_OUTPUT = "output";

    public static final String PREDICT_ALL = "predictAll";
    
    /**
     * This and the next constant serve as values of fieldType, not as keys; the include value is
     * the default in both SupportedParameter and the builder.
     */
    public static final String TARGET_INCLUDE_LIST = "INCLUDED_TARGET_LIST";
    
    public static final String TARGET_EXCLUDE_LIST = "EXCLUDED_TARGET_LIST";
    
    // isDataEncoded参数
    public static final String IS_DATA_ENCODED = "isDataEncoded";
	    
    // fieldSetting参数
    public static final String FIELD_SETTING = "fieldSetting";
    
    // fieldType成员
    public static final String FIELD_TYPE = "fieldType";

    // fieldNameList成员
    public static final String FIELD_NAME_LIST = "fieldNameList";

    // dimFieldList成员
    public static final String DIMENSION_FIELD_LIST = "dimFieldList";
    
    // seriesIDList成员
    public static final String SERIES_ID_LIST = "seriesIDList";

    // ForecastSetting成员
    // doForecast成员
    public static final String DO_FORECAST = "doForecast";

    // forecastSpan成员
    public static final String FORECAST_SPAN = "forecastSpan";

    // forecastInterval成员
    public static final String FORECAST_INTERVAL = "forecastInterval";

    // FitSetting成员
    // doFit成员
    public static final String DO_FIT = "doFit";

    // fitInterval成员
    public static final String FIT_INTERVAL = "fitInterval";

    // fitResidual成员
    public static final String FIT_RESIDUAL = "fitResidual";

    // confidenceLevel参数
    public static final String CONFIDENCE_LEVEL = "confidenceLevel";

    // outputOriginalValue参数
    public static final String OUTPUT_ORIGINAL_VALUE = "outputOriginalValue";

    // isOutputInputData参数
    public static final String IS_OUTPUT_IPNUT_DATA = "isOutputInputData";

}
