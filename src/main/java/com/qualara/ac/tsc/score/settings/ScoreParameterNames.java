/*
 * Holds the exact string keys used to look up scoring parameters and to name result values.
 * TSScoreParameterParser reads these keys in two ways: at top level through ParamParser.hasParam
 * and its getters, and as members inside the struct parameters named by ENUM_FORECAST, ENUM_FIT
 * and TARGET_SETTING. Lookups compare exact strings, so each value must match the key the
 * parameter source supplies.
 */
package com.qualara.ac.tsc.score.settings;

public interface ScoreParameterNames {

  /************************************************************
   * Settings Parameters
   ************************************************************/
  public static final String ENUM_UNKNOWN  = "unknown";

  //Settings
  public static final String ENUM_FORECAST = "forecast";
  /**
   * ENUM_FIT names the struct that parseFitSettings reads, and ENUM_FORECAST names the struct that
   * parseForecastSettings reads; the parser checks that each is present before reading it as a
   * struct.
   */
  public static final String ENUM_FIT = "fit";

  

  /**
   * These two keys are members of the TARGET_SETTING struct, not top-level parameters. Each holds
   * a list of string lists, with one inner list per series.
   */
  public static final String TARGET_INCLUDE_LIST = "targetIncludedList";
  public static final String TARGET_EXCLUDE_LIST = "targetExcludedList";
  public static final String IS_DATA_ENCODED="isDataEncoded";
  public static final String TARGET_SETTING = "targetSetting";
  public static final String FIELD_TYPE = "fieldType";
  public static final String SERIES_ID_LIST = "seriesIDList";
  /**
   * These are members of the ENUM_FORECAST struct; when FORECAST_SPAN is absent, the parser uses a
   * span of 3.
   */
  public final static String DO_FORECAST = "doForecast";
  public final static String FORECAST_SPAN = "forecastSpan";
  public final static String FORECAST_INTERVAL = "forecastInterval";
 
 
  /**
   * These are members of the ENUM_FIT struct. Whenever that struct is present, fitting is on
   * unless DO_FIT is false.
   */
  public final static String DO_FIT = "doFit"; 
  public final static String FIT_INTERVAL = "fitInterval"; 
  public final static String FIT_RESIDUAL = "fitResidual";
  
  //common
  public final static String CONFIDENCE_LEVEL = "confidenceLevel";
  public final static String OUTPUT_ORIGINAL_VALUE="outputOriginalValue";
  
  public static final String OUTPUT_MINING_MODELS_RESULT = "outputMiningModelsResult";
  public final static String MAP_MAX_FIT_MODELS = "mapMaxFitModels";
  public final static String Map_MIN_FIT_MODELS = "mapMinFitModels";
  public final static String REDUCE_MAX_MODELS = "reduceMaxModels";
  public static final String IS_DATA_PARALLEL_MODE = "isDataParallelMode";
  public static final String IS_OUTPUT_IPNUT_DATA = "isOutputInputData";
  /**
   * The parser compares this value with "DATA_PARALLEL" and "TASK_PARALLEL"; any other value makes
   * it choose the mode from an estimated data size.
   */
  public static final String PARALLEL_MODE = "parallelMode";
  /**
   * This key is read only from inside the forecast struct, and only when parsing for an inner
   * score.
   */
  public static final String IS_OUTPUT_OTHERS = "isOutputOthers";

  /************************************************************
   * Output Parameters
   ************************************************************/
  public final static String PREDICTED_VALUE = "predicted";
  public final static String PREDICTED_LOWER_CONFIDENCE_INTERVAL = "LCI";
  public final static String PREDICTED_UPPER_CONFIDENCE_INTERVAL = "UCI";
  public final static String PREDICTED_RESIDUAL = "residual";
  public final static String PREDICTED_NOISE = "noise";
  public final static String PREDICTED_VARS = "variance";
  public final static String PREDICTED_TF = "TF";
  
  /************************************************************
   * Input Parameters
   ************************************************************/
  public static final String Has_PREDICTORS_FUTURE_VALUES = "hasPredictorsFutureValues";
  public static final String  MODEL_BUILD_TYPE = "forecastType";
}
