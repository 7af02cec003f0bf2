/*
 * Builds three fixed catalogs of accepted settings, one each for ES, ARIMA and expert model
 * building, and hands them out through the static getters. Each catalog is an ExpectParamGenerator
 * filled once by the static blocks, which run in textual order when the class loads. Shared groups
 * (performance, scoring and export flags) come from helper methods, so every catalog that calls
 * them receives the same entries. Nested settings are trees of ExpectParam, ExpectListParam and
 * ExpectStructParam, where the boolean last argument of ExpectParam marks an entry optional. The
 * remaining static factories build single specs of the same shapes.
 */
package com.qualara.ac.tsc.settings;

import com.qualara.ac.acbase.parameter.ExpectParamGenerator;
import com.qualara.ac.tsc.model.BFSharedConst;
import com.qualara.ac.tsc.outlier.OutlierDetectMethod;
import com.qualara.ac.tsc.output.TrendSeasonType;
import com.qualara.ac.tsc.score.settings.TSScoreSupportedParameters;
import com.qualara.analyticframework.api.parameters.ParamValue;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.parameters.values.types.IntParamType;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectBoolParam;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectIntParam;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectListParam;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectParam;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectStringParam;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectStructParam;

/**
 * This class defines the parameters supported by the node.
 */
public class SupportedParameters {
  /**
   * Returns the copyright
   *
   * @return returns the copyright
   */
  public String copyright() {
    return "Copyright Example Vendor 2011";
  }

  /**
   * Filled only by the static blocks below and never reassigned, so every call to a getter reads
   * the same generator state.
   */
  private static final ExpectParamGenerator esSupportedParams = new ExpectParamGenerator();
  private static final ExpectParamGenerator arimaSupportedParams = new ExpectParamGenerator();
  private static final ExpectParamGenerator expertSupportedParams = new ExpectParamGenerator();

  static {
    {
      // The inner braces only scope the local variables each group declares; isBuild4Reest
      // defaults to false.
      esSupportedParams.addBoolParam("isBuild4Reest", false);
    }
    {
      // This reestimation model type carries only trend and season, both defaulting to the none
      // value, unlike the three-part esModelType further down.
      ExpectParam esTrendType4Reest = new ExpectParam("trendType", new ExpectStringParam(TrendSeasonType.none.toString(), TrendSeasonType.trendBounds()), true);
      ExpectParam esSeasonType4Reest = new ExpectParam("seasonType", new ExpectStringParam(TrendSeasonType.none.toString(), TrendSeasonType.seasonBounds()), true);
      ExpectStructParam esModelType4Reest = new ExpectStructParam(new Parameter[]{esTrendType4Reest, esSeasonType4Reest});
      // Each targetPredictorList element is a struct: a required targetList (a list of string
      // lists), an optional exclude list and the optional reduced model type built just above; the
      // list itself is required.
      esSupportedParams.addExpectParam(new ExpectParam("targetPredictorList", new ExpectListParam(new ParamValue[]{new ExpectStructParam(new Parameter[]{newFieldListParameter("targetList", false), newFieldListParameter("targetExcludeList", true), new ExpectParam("esModelType4Reest", esModelType4Reest, true)})}), false));
      esSupportedParams.addStringParam("transformationType", BFSharedConst.TSFunctionType.kNone.toString(), BFSharedConst.TSFunctionType.valueBounds());
      esSupportedParams.addIntParam("maxNumLags", 24, 1, Integer.MAX_VALUE);
    }

    {
      // The top-level ES model type also accepts a second season; all three parts default to the
      // none value and are optional.
      ExpectParam esTrendType = new ExpectParam("trendType", new ExpectStringParam(TrendSeasonType.none.toString(), TrendSeasonType.trendBounds()), true);
      ExpectParam esSeasonType = new ExpectParam("seasonType", new ExpectStringParam(TrendSeasonType.none.toString(), TrendSeasonType.seasonBounds()), true);
      ExpectParam esSecondSeasonType = new ExpectParam("secondSeasonType", new ExpectStringParam(TrendSeasonType.none.toString(), TrendSeasonType.seasonBounds()), true);
      ExpectStructParam esModelType = new ExpectStructParam(new Parameter[]{esTrendType, esSeasonType, esSecondSeasonType});
      esSupportedParams.addExpectParam(new ExpectParam("esModelType", esModelType, true));
    }
    // Adds the forecast, fit, common and export settings here, before the season and outlier
    // entries that follow.
    addScoreSetttings(esSupportedParams);
    // Each season length is an int with minValue 1, set through an instance initializer of an
    // anonymous ExpectIntParam subclass, so zero or negative lengths fall outside the bounds.
    esSupportedParams.addExpectParam(new ExpectParam("seasons", new ExpectListParam(new ParamValue[]{new ExpectIntParam(){{minValue = 1;maxValue = Integer.MAX_VALUE;}}}), true));
    // ES accepts only the two literal values as bounds here, whereas ARIMA takes its bounds from
    // OutlierDetectMethod.valueBounds().
    esSupportedParams.addStringParam("outlierDetectMethod", OutlierDetectMethod.ENO.toString(), new String[]{"non", "auto"});
    // The same threshold spec is repeated for the expert catalog; it differs from significantLevel
    // only in its final flag.
    esSupportedParams.addRealParam("esOutlierThreshold", 0.95, 0.0, 1.0, false, true);
    esSupportedParams.addIntParam("esOutlierTopNumber", 10, 1, Integer.MAX_VALUE);

    addPerformanceSettings(esSupportedParams);
  }

  static {
    // ARIMA targets add optional predictor include and exclude lists beside the required
    // targetList.
    arimaSupportedParams.addExpectParam(new ExpectParam("targetPredictorList", new ExpectListParam(
    new ParamValue[]{new ExpectStructParam(
    new Parameter[]{
      newFieldListParameter("targetList", false),
      newFieldListParameter("targetExcludeList", true),
      newFieldListParameter("predictorIncludeList", true),
      newFieldListParameter("predictorExcludeList", true)
    })})
                                                      , false));
    arimaSupportedParams.addIntParam("maxNumLags", 24, 1, Integer.MAX_VALUE);
    arimaSupportedParams.addBoolParam("isIncludeConst", true);
    arimaSupportedParams.addStringParam("outlierDetectMethod", OutlierDetectMethod.ENO.toString(), OutlierDetectMethod.valueBounds());
    // Allowed outlier types are the OutlierType names plus the extra value appended by
    // getNewOutlierTypeList; no default is given.
    arimaSupportedParams.addExpectParam(new ExpectParam("outlierTypeList", new ExpectListParam(new ParamValue[]{new ExpectStringParam(null, getNewOutlierTypeList())}), true));
    // Optional per-target outlier positions: each entry names targets and a required list of
    // groups, and each group holds non-negative timePoints, unbounded stdTimePoints,
    // nonStdTimePoints as a list of int lists, and a required outlierType defaulting to
    // kOAdditive.
    arimaSupportedParams.addExpectParam(new ExpectParam("targetOutlierTimePoints"
                                        , new ExpectListParam(
    new ParamValue[]{new ExpectStructParam(new Parameter[]{newFieldListParameter("targetList", false)
                    , new ExpectParam("outlierTimePoints", new ExpectListParam(new ParamValue[]{new ExpectStructParam(new Parameter[]{
                              new ExpectParam("timePoints", new ExpectListParam(new ParamValue[]{new ExpectIntParam(){{minValue = 0;maxValue = Integer.MAX_VALUE;}}}), true)
                            , new ExpectParam("stdTimePoints", new ExpectListParam(new ParamValue[]{new ExpectIntParam()}), true)
                            , new ExpectParam("nonStdTimePoints", new ExpectListParam(new ExpectListParam[]{new ExpectListParam(new IntParamType())}), true)
                            , new ExpectParam("outlierType", new ExpectStringParam(BFSharedConst.OutlierType.kOAdditive.toString(), BFSharedConst.OutlierType.valueBounds()), false)
                          })}), false)
                   })}), true));
    // Optional per-target orders: each of the three order lists holds ints defaulting to 0 with a
    // lower bound of 0, plus an optional transformation that defaults to kNone.
    arimaSupportedParams.addExpectParam(new ExpectParam("targetOrderList"
                                        , new ExpectListParam(
    new ParamValue[]{new ExpectStructParam(new Parameter[]{newFieldListParameter("targetList", false)
                    , new ExpectParam("noSeasonal", new ExpectListParam(new ParamValue[]{new ExpectIntParam(0){{minValue = 0;maxValue = Integer.MAX_VALUE;}}}), true)
                    , new ExpectParam("seasonal", new ExpectListParam(new ParamValue[]{new ExpectIntParam(0){{minValue = 0;maxValue = Integer.MAX_VALUE;}}}), true)
                    , new ExpectParam("secondSeasonal", new ExpectListParam(new ParamValue[]{new ExpectIntParam(0){{minValue = 0;maxValue = Integer.MAX_VALUE;}}}), true)
                    , new ExpectParam("transformationType", new ExpectStringParam(BFSharedConst.TSFunctionType.kNone.toString(), BFSharedConst.TSFunctionType.valueBounds()), true)
                   })}), true));
    // Per target and predictor pair, the same non-negative order lists (without a second season)
    // plus a delay that defaults to 0 and must be at least 0; both field lists are required inside
    // each entry.
    arimaSupportedParams.addExpectParam(new ExpectParam("TFOrderList"
                                        , new ExpectListParam(
    new ParamValue[]{new ExpectStructParam(new Parameter[]{newFieldListParameter("targetList", false)
                    , newFieldListParameter("predictorList", false)
                    , new ExpectParam("noSeasonal", new ExpectListParam(new ParamValue[]{new ExpectIntParam(0){{minValue = 0;maxValue = Integer.MAX_VALUE;}}}), true)
                    , new ExpectParam("seasonal", new ExpectListParam(new ParamValue[]{new ExpectIntParam(0){{minValue = 0;maxValue = Integer.MAX_VALUE;}}}), true)
                    , new ExpectParam("transformationType", new ExpectStringParam(BFSharedConst.TSFunctionType.kNone.toString(), BFSharedConst.TSFunctionType.valueBounds()), true)
                    , new ExpectParam("delay", new ExpectIntParam(0){{minValue=0;maxValue=Integer.MAX_VALUE;}}, true)
                   })}), true));
    // performance
    addPerformanceSettings(arimaSupportedParams);
    // output
    addScoreSetttings(arimaSupportedParams);
    arimaSupportedParams.addExpectParam(new ExpectParam("seasons", new ExpectListParam(new ParamValue[]{new ExpectIntParam(){{minValue = 1;maxValue = Integer.MAX_VALUE;}}}), true));

    // Added last in this block; defaults to false.
    arimaSupportedParams.addBoolParam("isComputePI", false);
  }

  static {
    // Expert targets split predictors into event, series, forced and excluded lists, all optional.
    expertSupportedParams.addExpectParam(new ExpectParam("targetPredictorList", new ExpectListParam(
    new ParamValue[]{new ExpectStructParam(
    new Parameter[]{
      newFieldListParameter("targetList", false),
      newFieldListParameter("targetExcludeList", true),
      newFieldListParameter("predictorEventList", true),
      newFieldListParameter("predictorSeriesList", true),
      newFieldListParameter("predictorForceList", true),
      newFieldListParameter("predictorExcludeList", true)
    })})
                                                      , false));
    expertSupportedParams.addIntParam("maxNumLags", 24, 1, Integer.MAX_VALUE);
    // Each listed model type must be one of the three TSModelType names; the default is the empty
    // string.
    expertSupportedParams.addExpectParam(new ExpectParam("expertModelTypeList", new ExpectListParam(new ParamValue[]{new ExpectStringParam("", new String[]{TSModelType.ES.toString(), TSModelType.Arima.toString(), TSModelType.ExhaustiveArima.toString()})}), true));
    expertSupportedParams.addStringParam("outlierDetectMethod", OutlierDetectMethod.ENO.toString(), new String[]{"non", "auto"});
    expertSupportedParams.addExpectParam(new ExpectParam("outlierTypeList", new ExpectListParam(new ParamValue[]{new ExpectStringParam(null, getNewOutlierTypeList())}), true));
    expertSupportedParams.addBoolParam("isConsiderSeason", true);
  }
  static {
    // Continues the expert catalog after the block above, since static blocks run in source order;
    // the default output count is 1, within 1 to 10.
    expertSupportedParams.addIntParam("maxOutputModels", 1, 1, 10);
    expertSupportedParams.addStringParam("modelSelectCriterion", ModelSelectCriterion.BIC.toString(), ModelSelectCriterion.valueBounds());
    expertSupportedParams.addIntParam("numOfMaxTestSet", 20, 1, Integer.MAX_VALUE);
    expertSupportedParams.addIntParam("numOfTestSet", 5, 1, Integer.MAX_VALUE);
    expertSupportedParams.addStringParam("searchType", ExhaustiveArimaType.LagRange.toString(), ExhaustiveArimaType.valueBounds());
    // Defaults 5 and 2 lie inside their ranges of 0 to 10 and 0 to 5.
    expertSupportedParams.addIntParam("sumT1", 5, 0, 10);
    expertSupportedParams.addIntParam("sumT2", 2, 0, 5);
    // The individual lists take four ints each within 0 to 10, while the diff lists take two ints
    // each within 0 to 5.
    expertSupportedParams.addIntListParam("maxIndividualList", 0, 10, new Integer[]{5, 5, 2, 2});
    expertSupportedParams.addIntListParam("minIndividualList", 0, 10, new Integer[]{0, 0, 0, 0});
    expertSupportedParams.addIntListParam("maxDiffList", 0, 5, new Integer[]{2, 1});
    expertSupportedParams.addIntListParam("minDiffList", 0, 5, new Integer[]{0, 0});

    // Performance and scoring groups go in here, after the search settings, for the expert
    // catalog.
    addPerformanceSettings(expertSupportedParams);

    addScoreSetttings(expertSupportedParams);
    expertSupportedParams.addExpectParam(new ExpectParam("seasons", new ExpectListParam(new ParamValue[]{new ExpectIntParam(){{minValue = 1;maxValue = Integer.MAX_VALUE;}}}), true));
    expertSupportedParams.addStringParam("weightType", WeightType.AVERAGE.toString(), WeightType.valueBounds());
    // Defaults to 0.05 within 0.0 to 1.0.
    expertSupportedParams.addRealParam("significantLevel", 0.05, 0.0, 1.0, false, false);
    expertSupportedParams.addRealParam("esOutlierThreshold", 0.95, 0.0, 1.0, false, true);
    expertSupportedParams.addIntParam("esOutlierTopNumber", 10, 1, Integer.MAX_VALUE);
    expertSupportedParams.addBoolParam("isComputePI", false);
  }

  public static Parameters getESSupportedParameters() {
    // Returns whatever the generator holds; all entries are in place because the static blocks
    // finish before any static method can run.
    return esSupportedParams.getParameters();
  }

  public static Parameters getArimaSupportedParameters() {
    return arimaSupportedParams.getParameters();
  }

  /**
   * Called for both the ARIMA and expert outlierTypeList, with each call building its own array.
   */
  public static String[] getNewOutlierTypeList() {

    // A null result here would throw NullPointerException at the length read below.
    String[] oldOutlierType = BFSharedConst.OutlierType.valueBounds();
    // One extra slot is reserved for the appended name; with three bounds the result has length 4,
    // and with none it holds only the appended name.
    String[] newOutlierTypeList = new String[oldOutlierType.length + 1];
    for (int i = 0; i < oldOutlierType.length; i++) {
      newOutlierTypeList[i] = oldOutlierType[i];
    }
    // The appended name always goes in the last index, after every copied name in its original
    // order.
    newOutlierTypeList[oldOutlierType.length] = "additivePatch";

    return newOutlierTypeList;
  }

  public static Parameters getExpertSupportedParameters() {
    return expertSupportedParams.getParameters();
  }

  /**
   * List of string lists. An ExpectParam holding a list of string lists is
   * returned.
   *
   * @param paramName - the parameter name
   * @param optional - if this parameter is optional
   * @return the parameter
   */
  public static ExpectParam newFieldListParameter(String paramName, boolean optional) {
    // Each element of the outer list is itself a list of strings, so a value looks like several
    // groups of field names; newFieldParameter, by contrast, accepts one flat string list.
    ExpectListParam[] innerList = {new ExpectListParam(new ParamValue[]{new ExpectStringParam()})};
    return new ExpectParam(paramName, new ExpectListParam(innerList), optional);
  }

  /**
   * Boolean param that takes in a default value.
   *
   * @param paramName - the parameter name
   * @param defaultValue - the default parameter value
   * @param optional - if this parameter is optional
   * @return the boolean parameter
   */
  public static ExpectParam newBooleanParameter(String paramName, boolean defaultValue, boolean optional) {
    // The default is stored in the bool spec, unlike the overload below, which supplies none.
    return new ExpectParam(paramName, new ExpectBoolParam(defaultValue), optional);
  }

  /**
   * Boolean param, no constraints.
   *
   * @param paramName - the parameter name
   * @param optional - if this parameter is optional
   * @return the boolean parameter
   */
  public static ExpectParam newBooleanParameter(String paramName, boolean optional) {
    return new ExpectParam(paramName, new ExpectBoolParam(), optional);
  }

  /**
   * Integer param that takes in a default parameter, and min and max.
   *
   * @param paramName the parameter name
   * @param defaultValue the default value
   * @param min the int min
   * @param max the int max
   * @param optional - if this parameter is optional
   * @return the integer param
   */
  public static ExpectParam newIntParameter(String paramName, final int defaultValue, final int min, final int max, boolean optional) {
    // The instance initializer runs after the ExpectIntParam(defaultValue) constructor returns, so
    // min and max overwrite any bounds that constructor set; they are captured from the final
    // parameters.
    return new ExpectParam(paramName, new ExpectIntParam(defaultValue) {{
                                           minValue = min;
                                           maxValue = max;

                                         }
                                       }, optional);

  }

  /**
   * Integer param that takes in a min and max. Optional will equal the optional
   * parameter passed in. No default parameter is specified.
   *
   * @param paramName the parameter name
   * @param min the int min
   * @param max the int max
   * @param optional if this parameter is optional
   * @return the integer expect parameter
   */
  public static ExpectParam newIntParameter(String paramName, final int min, final int max, boolean optional) {
    // Same bounds mechanism as above, built with the no-argument ExpectIntParam constructor, so no
    // default is supplied.
    return new ExpectParam(paramName, new ExpectIntParam() {{
                                           minValue = min;
                                           maxValue = max;

                                         }
                                       }, optional);
  }

  /**
   * String list param.
   *
   * @param paramName the parameter name
   * @param optional if this parameter is optional
   * @return the string list parameter
   */
  public static ExpectParam newFieldParameter(String paramName, boolean optional) {
    // Wraps the flat string list spec from newStringListParam under the given name.
    return new ExpectParam(paramName, newStringListParam(), optional);
  }

  public static ExpectListParam newStringListParam() {
    return new ExpectListParam(new ParamValue[]{new ExpectStringParam()});
  }

  public static void addScoreSetttings(ExpectParamGenerator supportedParams) {
    // Forecast, fit and common settings come from TSScoreSupportedParameters with the flags shown,
    // and then the three export booleans are appended; each catalog calls this once.
    TSScoreSupportedParameters.addForecastParms(supportedParams, false, true);
    TSScoreSupportedParameters.addFitParms(supportedParams);
    TSScoreSupportedParameters.addCommonParms(supportedParams, false);
    outputSetttings(supportedParams);
  }

  /**
   * add performance setting
   */
  public static void addPerformanceSettings(ExpectParamGenerator supportedParams) {

    //parallel options
    supportedParams.addStringParam("parallelMode", ParallelMode.AUTO_SELECT.toString(), ParallelMode.allStringValues());
    // Beside parallelMode, which defaults to AUTO_SELECT and is limited to
    // ParallelMode.allStringValues(), the job minimum defaults to 1 with no practical upper bound.
    supportedParams.addIntParam("minModelsPerJobs", 1, 1, Integer.MAX_VALUE);
    // The threshold defaults to 128 and is bounded to 1 to 1024.
    supportedParams.addIntParam("parallelModeThreshold", 128, 1, 1024);
  }


  public static void outputSetttings(ExpectParamGenerator supportedParams) {
    // Defaults are true for the no-split export and false for the split export and for the
    // scoring-only build.
    supportedParams.addBoolParam("isExportModels4NoSplit", true);
    supportedParams.addBoolParam("isExportModels4Split", false);
    supportedParams.addBoolParam("isBuildScoringModelOnly", false);
  }
}
