/*
 * Builds a TSScoreSettings from four inputs: the data-preparation output metadata, the input
 * variable list, the model container's target information and the user's parameters. createSetting
 * first runs parseTSDPOutput, which checks the metric, split, dimension and value fields against
 * the VarList and stores their indexes. It then runs parser, which resolves the target series,
 * reads the forecast and common settings and picks the parallel mode. This order is required,
 * because parser reads back the message service and the field indexes that the earlier steps
 * store. Fatal problems throw ACException with a message id, and non-fatal problems become
 * warnings through ACMessageService.
 */
package com.qualara.ac.tsc.score.settings;

import com.qualara.ac.acbase.collections.ArrayUtils;
import com.qualara.ac.acbase.parameter.ParamParser;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.ACMessageService;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.Variable;
import com.qualara.ac.acmetadata.encoder.Encoder;
import com.qualara.ac.actimeseries.meta.FieldID;
import com.qualara.ac.actimeseries.meta.TSDPOutput;
import com.qualara.ac.tsc.base.TSUtils;
import com.qualara.ac.tsc.i18n.Messages;
import com.qualara.ac.tsc.score.base.ContainerParser;
import com.qualara.analyticframework.api.MessageService;
import com.qualara.analyticframework.api.parameters.ParamValue;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.parameters.values.BoolParamValue;
import com.qualara.analyticframework.api.parameters.values.IntParamValue;
import com.qualara.analyticframework.api.parameters.values.ListParamValue;
import com.qualara.analyticframework.api.parameters.values.StringParamValue;
import com.qualara.analyticframework.api.parameters.values.StructParamValue;
import com.qualara.utilities.i18n.LocMsgId;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class TSScoreParameterParser {
  public String copyright(){return "Copyright Example Corp. 2011";}
  
  private static Logger log = Logger.getLogger(TSScoreParameterParser.class);

  /**
   * Reuses the caller's settings object when one is given, so any values the later steps do not
   * overwrite stay as they were; null creates a new object. The message service is set first
   * because parser fetches it with getMessageService to send warnings.
   */
  public static TSScoreSettings createSetting(Parameters parameters, MessageService msgSrv,
                                              VarList varList, ContainerParser conParser,
                                              TSScoreSettings settings) {

    if (settings == null) {
      settings = new TSScoreSettings();
    }
    settings.setMessageService(new ACMessageService(msgSrv));
    TSDPOutput tsdpOutput = conParser.getTsdpOutput();
    parseTSDPOutput(settings, varList, tsdpOutput);
    parser(settings, parameters, varList, conParser);
    return settings;
  }

  /**
   * Runs the same sequence as the other overload, always on a new settings object.
   */
  public static TSScoreSettings createSetting(Parameters parameters, MessageService msgSrv,
                                              VarList varList, ContainerParser conParser) {
    TSScoreSettings settings = new TSScoreSettings();
    settings.setMessageService(new ACMessageService(msgSrv));
    TSDPOutput tsdpOutput = conParser.getTsdpOutput();
    parseTSDPOutput(settings, varList, tsdpOutput);
    parser(settings, parameters, varList, conParser);
    return settings;

  }

  /**
   * Every name lookup goes through TSUtils.getVarIndex, where -1 means the name is not in the
   * VarList. Each check throws before anything after it is stored, so a failure leaves the
   * settings only partly filled.
   */
  private static void parseTSDPOutput(TSScoreSettings settings, VarList varList,
                                      TSDPOutput tsdpOutput) {
    settings.setDataEncoded(tsdpOutput.getEncodeFlag());
    String valueFieldName = tsdpOutput.getValueField();
    String metricFieldName = tsdpOutput.getMetricField();
    List<String> splitFieldNameList = tsdpOutput.getSplitFieldList();
    List<String> dimFieldNameList = tsdpOutput.getDimFields();
    int numOfSeries = tsdpOutput.getNumberOfSeries();
    // A series count of zero or less is rejected before any field is checked.
    if (numOfSeries < 1) {
      throw new ACException(Messages.INVALID_NUMBER_OF_TIME_SERIES);
    }
    settings.setNumOfSeries(numOfSeries);
    int metricIndex = TSUtils.getVarIndex(varList, metricFieldName);
    // At debug level, the full VarList and the missing name are logged before the exception is
    // thrown.
    if (metricIndex == -1) {
      if (log.isEnabledFor(Level.DEBUG)) {
        log.debug(varList.toString());
      }
      if (log.isEnabledFor(Level.DEBUG)) {
        log.debug("metricField:" + metricFieldName);
      }
      throw new ACException(Messages.INVALID_METRIC_FIELD_SETTING);
    }
    settings.setMetricField(metricFieldName);

    int[] splitFieldIndexList = TSUtils.getVarIndex(varList, splitFieldNameList);
    // Duplicate indexes are checked before missing names, and both cases report the same message
    // id.
    if (TSUtils.hasDuplicate(splitFieldIndexList)) {
      throw new ACException(Messages.INVALID_SPLIT_FIELD_LIST_SETTING);
    }
    for (int i : splitFieldIndexList) {
      if (i == -1) {
        throw new ACException(Messages.INVALID_SPLIT_FIELD_LIST_SETTING);
      }
    }
    int[] dimFieldIndexList = TSUtils.getVarIndex(varList, dimFieldNameList);
    if (TSUtils.hasDuplicate(dimFieldIndexList)) {
      throw new ACException(Messages.INVALID_DIM_FIELD_LIST_SETTING);
    }
    for (int i : dimFieldIndexList) {
      if (i == -1) {
        throw new ACException(Messages.INVALID_DIM_FIELD_LIST_SETTING);
      }
    }
    // The metric field may not also be a dimension field. For example, dimension indexes [2,5]
    // with metric index 5 are rejected.
    if (ArrayUtils.indexOf(dimFieldIndexList, metricIndex) >= 0) {
      throw new ACException(Messages.INVALID_METRIC_FIELD_SETTING);
    }
    // parser later reads these indexes back through getDimMetricFieldIndex and getSplitFieldIndex.
    settings.setDimMetricFieldIndex(splitFieldIndexList, dimFieldIndexList, metricIndex);

    int valueFieldIndex = TSUtils.getVarIndex(varList, valueFieldName);
    if (valueFieldIndex == -1) {
      if (log.isEnabledFor(Level.DEBUG)) {
        log.debug(varList.toString());
      }
      if (log.isEnabledFor(Level.DEBUG)) {
        log.debug("valueFieldName:" + valueFieldName);
      }
      throw new ACException(Messages.INVALID_VALUE_FIELD_SETTING);

    }
    settings.setValuesFieldIndex(valueFieldIndex);
    settings.setValueField(valueFieldName);
    // The value field is a list variable, and its element count is taken as the number of time
    // points. A series with a single time point fails the check below.
    int numberOfTimePoints = TSUtils.getListVariableElementCount(varList, valueFieldIndex);
    if (numberOfTimePoints < 2) {
      throw new ACException(Messages.NO_ENOUGH_TIME_POINTS);
    }
    settings.setNumOfTimePoints(numberOfTimePoints);
  }

  /**
   * TARGET_SETTING is required; without it, the final else throws INVALID_SETTING.
   */
  private static void parser(TSScoreSettings settings, Parameters parameters, VarList varList,
                             ContainerParser conParser) {
    ParamParser parser = ParamParser.getParser(parameters);

    // The mining-models output flag is honoured only when the container holds a mining model. It
    // is read first because the target branches below depend on it.
    if (parser.hasParam(ScoreParameterNames.OUTPUT_MINING_MODELS_RESULT)
        && conParser.isMiningModel()) {
      settings.setOutputMiningMOdelsResult(parser
          .getBool(ScoreParameterNames.OUTPUT_MINING_MODELS_RESULT));
    }

    // allTargets gathers accepted series, duplicatedTarget makes sure a duplicate is warned about
    // only once, and invalidTargets gathers requested series that no model covers. metricList
    // gathers the decoded metric values. Because these are sets, repeated additions collapse into
    // one entry.
    Set<FieldID> allTargets = new HashSet<FieldID>();
    Set<FieldID> duplicatedTarget = new HashSet<FieldID>();
    Set<FieldID> invalidTargets = new HashSet<FieldID>();
    Set<String> metricList = new HashSet<String>();
    ACMessageService msg = settings.getMessageService();
    int[] dimMetricFieldIndex = settings.getDimMetricFieldIndex();
    int[] splitFieldIndex = settings.getSplitFieldIndex();

    if (parser.hasParam(ScoreParameterNames.TARGET_SETTING)) {
      StructParamValue fieldSetting = getStructParameterValue(parameters,
          ScoreParameterNames.TARGET_SETTING);
      // Wildcards are expanded in the include list but not in the exclude list. parseFieldIDList
      // returns null when the member is absent.
      List<FieldID> targetList = parseFieldIDList(fieldSetting,
          ScoreParameterNames.TARGET_INCLUDE_LIST, varList, dimMetricFieldIndex, splitFieldIndex,
          true, msg);
      List<FieldID> targetExcludeList = parseFieldIDList(fieldSetting,
          ScoreParameterNames.TARGET_EXCLUDE_LIST, varList, dimMetricFieldIndex, splitFieldIndex,
          false, msg);

      List<String> esTargetStrList = conParser.getEsModelTargetList();
      List<String> arTargetStrList = conParser.getArimaModelTargetList();
      List<String> arHasPredTargetStrList = conParser.getPredictorArimaModelTargetList();      

      // When the include list is missing or empty, the targets come from the models' own target
      // lists, minus any exclusions.
      if (targetList == null || targetList.size() == 0) {
        if (esTargetStrList != null) {
          AddValidTarget(esTargetStrList, targetExcludeList, varList
              .getVar(settings.getMetricFieldIndex()), allTargets, metricList);
        }
        
        if (arTargetStrList != null) {
          // In mining-models mode, every ARIMA target is used, including those with predictors,
          // and each metric value keeps the largest model count among its targets. For example, if
          // two "sales" targets have counts 2 and 5, metricNum becomes {sales=5}.
          if (settings.isOutputMiningMOdelsResult()) {
            Map<String, Integer> metricNum = new HashMap<String, Integer>();
            Map<String, Integer> targetModelsNum = conParser.getTargetModelNum();
            Encoder encoder = varList.getVar(settings.getMetricFieldIndex()).getEncoder();
            for (String strID : arTargetStrList) {
              FieldID target = new FieldID(strID);
              if (targetExcludeList != null && targetExcludeList.contains(target)) {
                continue;
              }
              int[] dimMetricVal = target.getDimMetricValue();
              // The metric value is the last element of the target's dimension-metric array,
              // decoded with the metric variable's encoder.
              String metricValue = encoder.decode(dimMetricVal[dimMetricVal.length - 1]).toString();
              metricList.add(metricValue);
              allTargets.add(target);
              Integer num = targetModelsNum.get(strID);
              if (metricNum.containsKey(metricValue)) {
                if (metricNum.get(metricValue) < num) {
                  metricNum.put(metricValue, num);
                }
              } else {
                metricNum.put(metricValue, num);
              }
            }
            settings.setMetricNum(metricNum);
          } else {
            // When getTsIndex() is negative, ARIMA targets that have predictors are left out. If
            // there are neither ES targets nor ARIMA targets without predictors, INVALID_DATA is
            // thrown; otherwise the predictor targets are listed in a warning.
            if (settings.getTsIndex() < 0) {
              List<String> arNoPredTargetStrList = conParser.getNoPredictorArimaModelTargetList();
              AddValidTarget(arNoPredTargetStrList, targetExcludeList, varList
                  .getVar(settings.getMetricFieldIndex()), allTargets, metricList);
              if (arHasPredTargetStrList.size() > 0) {
                if (esTargetStrList.size() == 0 && arNoPredTargetStrList.size() == 0) {
                  throw new ACException(Messages.INVALID_DATA);
                }
                if (msg != null) {
                  msg.sendWarningMessage(Messages.MULTIVATE_ARIMA_SCORE_FAILED, arHasPredTargetStrList);
                  if (log.isEnabledFor(Level.WARN)) {
                    log.warn("warning:" + Messages.MULTIVATE_ARIMA_SCORE_FAILED);
                  }
                }
              }
            } else {
              // When getTsIndex() is zero or more, every ARIMA target is added.
              AddValidTarget(arTargetStrList, targetExcludeList, varList
                  .getVar(settings.getMetricFieldIndex()), allTargets, metricList);
            }
          }
        }
        
      } else {
        // With an explicit include list, each target must appear in the ES or ARIMA model target
        // list, compared by its toString form. Targets that appear in neither are collected as
        // invalid and reported later as a warning.
        List<String> inValidPredTargetList = new ArrayList<String>();
        Map<String, Integer> metricNum = new HashMap<String, Integer>();
        Map<String, Integer> targetModelsNum = conParser.getTargetModelNum();
        
        Encoder encoder = varList.getVar(settings.getMetricFieldIndex()).getEncoder();
        for (FieldID target : targetList) {
          if (esTargetStrList.contains(target.toString())
              || arTargetStrList.contains(target.toString())) {
            // ARIMA targets with predictors are set aside for a warning when getTsIndex() is
            // negative, as in the branch without an include list.
            if (settings.getTsIndex() < 0  
                && arHasPredTargetStrList.contains(target.toString())) {
              inValidPredTargetList.add(target.toString());
            } else {
              if (targetExcludeList == null || !targetExcludeList.contains(target)) {
                // When a target has already been accepted, the TARGET_DUPLICATE warning is sent
                // only the first time.
                if (!allTargets.contains(target) && !duplicatedTarget.contains(target)) {
                  int[] dimMetricVal = target.getDimMetricValue();

                  metricList.add(encoder.decode(dimMetricVal[dimMetricVal.length - 1])
                      .toString());
                  allTargets.add(target);
                  // This records the same per-metric maximum model count as the mining-models
                  // branch above.
                  if (settings.isOutputMiningMOdelsResult()) {
                    String metricValue = encoder.decode(dimMetricVal[dimMetricVal.length - 1])
                        .toString();
                    String strID = target.toString();
                    Integer num = targetModelsNum.get(strID);
                    if (metricNum.containsKey(metricValue)) {
                      if (metricNum.get(metricValue) < num) {
                        metricNum.put(metricValue, num);
                      }
                    } else {
                      metricNum.put(metricValue, num);
                    }
                  }
                } else {
                  if (!duplicatedTarget.contains(target)) {
                    sendWarningMessage(msg, Messages.TARGET_DUPLICATE, TSUtils
                        .getDimMetricFieldValue(varList, target, dimMetricFieldIndex));
                    duplicatedTarget.add(target);
                  }
                }
              }
          } 
          }else {
            invalidTargets.add(target);
          }
        }
        if (settings.isOutputMiningMOdelsResult()) {
          settings.setMetricNum(metricNum);
        }
        if (inValidPredTargetList.size() > 0) {
          // If every include target is an ARIMA target with predictors, the call fails. Otherwise
          // the rest go ahead with a warning; for example, 3 targets with 1 such target leave 2 to
          // be scored.
          if (inValidPredTargetList.size() == targetList.size()) {
            throw new ACException(Messages.INVALID_DATA);
          } else {
            if (msg != null) {
              msg.sendWarningMessage(Messages.MULTIVATE_ARIMA_SCORE_FAILED, inValidPredTargetList);
              if (log.isEnabledFor(Level.WARN)) {
                log.warn("warning:" + Messages.MULTIVATE_ARIMA_SCORE_FAILED);
              }
            }
          }
        }
      }

      // Having no accepted target at all is fatal, whichever branch ran.
      if (allTargets.size() <= 0) {
        throw new ACException(Messages.NO_VALID_TARGET);
      }
      // The list order follows the HashSet's iteration order, not the order of the input.
      settings.setTargetList(new ArrayList<FieldID>(allTargets));

      // The metric value list is set only when it is non-empty; otherwise, a reused settings
      // object keeps its earlier list.
      if (metricList.size() > 0) {
        settings.setMetricValueList(new ArrayList<String>(metricList));
      }

      if (invalidTargets.size() > 0) {
        // Each name is preceded by a comma, so the text begins with one; for example, two invalid
        // series give ",a,b".
        StringBuilder targetName = new StringBuilder("");
        Iterator<FieldID> iter = invalidTargets.iterator();
        while (iter.hasNext()) {
          FieldID invalidTarget = iter.next();
          targetName.append(",");
          targetName.append(TSUtils.getDimMetricFieldValue(varList, invalidTarget,
              dimMetricFieldIndex));
        }
        if (msg != null) {
          sendWarningMessage(msg, Messages.INVALID_SERIES, targetName);
        }
      }
      // Forecast settings are parsed with isInnerScore false, so isOutputOthers is always false
      // here.
      parseForecastSettings(parameters, parser, settings);
      // parseCommonSettings sets OUTPUT_MINING_MODELS_RESULT again straight from the parameters.
      // The value is saved and restored so that the mining-model check at the top still applies.
      boolean outputMiningModelsResult = settings.isOutputMiningMOdelsResult();
      parseCommonSettings(parameters, parser, settings);
      settings.setOutputMiningMOdelsResult(outputMiningModelsResult);
      
      // An explicit IS_DATA_ENCODED parameter overrides the encode flag taken from the
      // data-preparation output.
      if (parser.hasParam(ScoreParameterNames.IS_DATA_ENCODED)) {
        settings.setDataEncoded(parser.getBool(ScoreParameterNames.IS_DATA_ENCODED));
      }

      // At least one output must be requested: forecast, forecast interval, input data or original
      // values.
      if (!settings.isForecast() && !settings.isForecastInterval() && !settings.isOutputInputData() && !settings.isOutUsedData()) {
        throw new ACException(Messages.INVALID_SETTING);
      }
      if(settings.getParallelMode().equals("DATA_PARALLEL")) {
        settings.setDataParallelMode(true);
      }
      else if(settings.getParallelMode().equals("TASK_PARALLEL")) {
        settings.setDataParallelMode(false);
      }
      else {
        // estimated data size in MB decides the parallel mode
        long v = (long) settings.getNumOfTimePoints() * settings.getNumOfSeries() * 8/(1024*1024);
        if(v < 64) {
          settings.setDataParallelMode(false);
        }
        else {
          settings.setDataParallelMode(true);
        }
      }
      
      // An explicit boolean here overrides whatever the mode string or the size estimate decided.
      if(parser.hasParam(ScoreParameterNames.IS_DATA_PARALLEL_MODE)) {
        settings.setDataParallelMode(parser.getBool(ScoreParameterNames.IS_DATA_PARALLEL_MODE));
      }

      if(parser.hasParam(ScoreParameterNames.REDUCE_MAX_MODELS)) {
        settings.setReduceMaxModels(parser.getInt(ScoreParameterNames.REDUCE_MAX_MODELS));
      }
    } else {
      throw new ACException(Messages.INVALID_SETTING);
    }
  }

  public static void parseCommonSettings(Parameters parameters, ParamParser parser,
                                       ScoreCommonSettings settings) {

    // When the parameter is absent, the confidence level defaults to 0.95.
    double confidenLevel = 0.95;
    if (parser.hasParam(ScoreParameterNames.CONFIDENCE_LEVEL)) {
      confidenLevel = parser.getDouble(ScoreParameterNames.CONFIDENCE_LEVEL);
    }
    settings.setConfidenceLevel(confidenLevel);
    
    boolean isOutUsedData = false;
    // This condition sees the output-input-data value the settings held before this call, because
    // IS_OUTPUT_IPNUT_DATA is applied only after it.
    if(!settings.isOutputInputData()  && parser.hasParam(ScoreParameterNames.OUTPUT_ORIGINAL_VALUE)) {
      isOutUsedData = parser.getBool(ScoreParameterNames.OUTPUT_ORIGINAL_VALUE);
    }
    // This is always set, so it resets to false when original values were not requested or could
    // not be requested.
    settings.setOutUsedData(isOutUsedData);
    
    if(parser.hasParam(ScoreParameterNames.IS_OUTPUT_IPNUT_DATA)) {
      settings.setOutputInputData(parser.getBool(ScoreParameterNames.IS_OUTPUT_IPNUT_DATA));
    }
    
    if(parser.hasParam(ScoreParameterNames.PARALLEL_MODE)) {
      settings.setParallelMode(parser.getString(ScoreParameterNames.PARALLEL_MODE));
    }
    if(parser.hasParam(ScoreParameterNames.OUTPUT_MINING_MODELS_RESULT)) {
      settings.setOutputMiningMOdelsResult(parser.getBool(ScoreParameterNames.OUTPUT_MINING_MODELS_RESULT));
    }
  }

  public static void parseFitSettings(Parameters parameters, ParamParser parser,
                                      FitSettings settings) {
    // If the fit struct is absent, all three flags are false. If it is present, fitting is on
    // unless DO_FIT is false, and the interval and residual flags default to false.
    boolean isFit = false;
    boolean fitInterval = false;
    boolean fitResidual = false;
    if (parser.hasParam(ScoreParameterNames.ENUM_FIT)) {
      isFit = true;
      StructParamValue fit = getStructParameterValue(parameters, ScoreParameterNames.ENUM_FIT);
      if (fit.get(ScoreParameterNames.DO_FIT) != null) {
        isFit = getBoolValue(fit, ScoreParameterNames.DO_FIT, ScoreParameterNames.ENUM_FIT);
      }
      if (fit.get(ScoreParameterNames.FIT_INTERVAL) != null) {
        fitInterval = getBoolValue(fit, ScoreParameterNames.FIT_INTERVAL, ScoreParameterNames.DO_FIT);

      }
      if (fit.get(ScoreParameterNames.FIT_RESIDUAL) != null) {
        fitResidual = getBoolValue(fit, ScoreParameterNames.FIT_RESIDUAL, ScoreParameterNames.DO_FIT);
      }
    }
    settings.setFit(isFit);
    settings.setFitInterval(fitInterval);
    settings.setFitResidual(fitResidual);
  }

  /**
   * Delegates with isInnerScore false, so isOutputOthers always ends up false.
   */
  public static void parseForecastSettings(Parameters parameters, ParamParser parser,
                                           ForecastSettings settings) {
    parseForecastSettings(parameters, parser, settings, false);
  }

  public static void parseForecastSettings(Parameters parameters, ParamParser parser,
                                           ForecastSettings settings, boolean isInnerScore) {
    // Each default (no forecast, span 3, no interval, no others) is replaced only when its member
    // is present in the forecast struct.
    boolean isForecast = false;
    int forcastSpan = 3;
    boolean forcastInterval = false;
    boolean isOutputOthers = false;
    if (parser.hasParam(ScoreParameterNames.ENUM_FORECAST)) {
      StructParamValue forecast = getStructParameterValue(parameters,
          ScoreParameterNames.ENUM_FORECAST);
      if (forecast.get(ScoreParameterNames.DO_FORECAST) != null) {
        isForecast = getBoolValue(forecast, ScoreParameterNames.DO_FORECAST,
            ScoreParameterNames.ENUM_FORECAST);
      }
      if (forecast.get(ScoreParameterNames.FORECAST_SPAN) != null) {
        forcastSpan = getIntValue(forecast, ScoreParameterNames.FORECAST_SPAN,
            ScoreParameterNames.ENUM_FORECAST);
      }
      if (forecast.get(ScoreParameterNames.FORECAST_INTERVAL) != null) {
        forcastInterval = getBoolValue(forecast, ScoreParameterNames.FORECAST_INTERVAL,
            ScoreParameterNames.ENUM_FORECAST);
      }
      if (forecast.get(ScoreParameterNames.Has_PREDICTORS_FUTURE_VALUES) != null) {
    	  getBoolValue(forecast, ScoreParameterNames.Has_PREDICTORS_FUTURE_VALUES,
            ScoreParameterNames.ENUM_FORECAST);
      }
      // isOutputOthers should be disabled if not inner score
      if (isInnerScore
          && forecast.get(ScoreParameterNames.IS_OUTPUT_OTHERS) != null) {
        isOutputOthers = getBoolValue(forecast, ScoreParameterNames.IS_OUTPUT_OTHERS,
            ScoreParameterNames.ENUM_FORECAST);
      }
    }
    settings.setForecast(isForecast);
    settings.setForecastSpan(forcastSpan);
    settings.setForecastInterval(forcastInterval);
    settings.setOutputOthers(isOutputOthers);
  }
  
  /**
   * Parses each string ID into a FieldID and skips any that are in the exclude list. For each kept
   * target, it adds the decoded metric value (the last array element) and the target itself;
   * because both are sets, repeated IDs collapse.
   */
  private static void AddValidTarget(List<String> inTargetList, List<FieldID> exTargetList, Variable metricVar, Set<FieldID> allTargetList, Set<String> metricList) {
    Encoder encoder = metricVar.getEncoder();
    for (String strID : inTargetList) {
      FieldID target = new FieldID(strID);
      if (exTargetList != null && exTargetList.contains(target)) {
        continue;
      }
      int[] dimMetricVal = target.getDimMetricValue();
      metricList.add(encoder.decode(dimMetricVal[dimMetricVal.length - 1]).toString());
      allTargetList.add(target);
    }
  }
  /**
   * Returns null when the struct or its member is absent. When the member is present, it returns a
   * list that may be empty. Empty inner lists are skipped, and the returned list keeps first-seen
   * order without repeats.
   */
  private static List<FieldID> parseFieldIDList(StructParamValue structParamVal,
                                                String parameterName, VarList varList,
                                                int[] dimMetricField, int[] splitField,
                                                boolean expandWildcard, ACMessageService msg) {
    List<FieldID> fieldList = null;
    if (structParamVal != null) {
      Parameter param = structParamVal.get(parameterName);
      if (param != null) {
        fieldList = new ArrayList<FieldID>();
        List<List<String>> stringFieldList = getListListStringValue(param.getValue());
        for (List<String> stringField : stringFieldList) {
          if (stringField.size() == 0) {
            continue;
          }
          FieldID f = null;

          // When split fields exist, each entry is given one leading empty string per split field
          // before parsing. For example, 2 split fields and the entry ["A","B"] become
          // ["","","A","B"].
          if (splitField != null && splitField.length > 0) {

            List<String> expandStringField = new ArrayList<String>(splitField.length
                + stringField.size());
            for (int splitFieldIndex : splitField) {
              expandStringField.add("");
            }
            expandStringField.addAll(stringField);
            f = TSUtils.parseFieldID(varList, expandStringField, dimMetricField, msg);
          } else {
            f = TSUtils.parseFieldID(varList, stringField, dimMetricField, msg);
          }

          if (f != null) {
            // Wildcards are expanded only when asked. Each resulting ID is added only if the list
            // does not already contain it.
            if (expandWildcard && f.hasWildcard()) {
              List<FieldID> r = TSUtils.expandWildcardFieldID(varList, f, dimMetricField);
              for (FieldID field : r) {
                if (!fieldList.contains(field)) {
                  fieldList.add(field);
                }
              }
            } else {
              if (!fieldList.contains(f)) {
                fieldList.add(f);
              }
            }
          }
        }
      }
    }
    return fieldList;
  }

  private static List<List<String>> getListListStringValue(ParamValue param) {
    List<List<String>> sss = new ArrayList<List<String>>();
    if (param != null) {
      // The value must be a list of lists; any other value type fails the cast with a
      // ClassCastException.
      ListParamValue listParamVal = (ListParamValue) param;
      for (ParamValue paramVal : listParamVal) {
        List<String> ss = getListStringValue(paramVal);
        sss.add(ss);
      }
    }
    return sss;

  }

  private static List<String> getListStringValue(ParamValue param) {
    List<String> ss = new ArrayList<String>();
    if (param != null) {
      ListParamValue listParamVal = (ListParamValue) param;
      for (ParamValue paramVal : listParamVal) {
        String varName = ((StringParamValue) paramVal).getValue();
        // Null strings are dropped, so an inner list can be shorter than the one supplied.
        if (varName != null) {
          ss.add(varName);
        }
      }
    }
    return ss;
  }

  /**
   * Returns null when the parameter is absent. The forecast and fit callers call this only after
   * hasParam has confirmed the parameter exists.
   */
  private static StructParamValue getStructParameterValue(Parameters parameters,
                                                          String parameterName) {
    Parameter param = parameters.getParameter(parameterName);

    if (param == null) {
      return null;
    }
    StructParamValue paramValue = param.getValueAs(StructParamValue.class);
    return paramValue;
  }

  /**
   * This assumes the member exists; every caller first checks that get returns non-null.
   */
  private static boolean getBoolValue(StructParamValue structParamVal, String parameterName,
                                      String parentName) {
    Parameter param = structParamVal.get(parameterName);

    BoolParamValue paramVal = param.getValueAs(BoolParamValue.class);
    return paramVal.getValue();
  }

  /**
   * Like getBoolValue, this relies on the caller having checked that the member is present.
   */
  private static int getIntValue(StructParamValue structParamVal, String parameterName,
                                 String parentName) {
    Parameter param = structParamVal.get(parameterName);
    IntParamValue paramVal = param.getValueAs(IntParamValue.class);
    return paramVal.getValue().intValue();
  }
  
  /**
   * When there is no message service, nothing is sent or logged. Otherwise, the warning is also
   * logged with its parameters rendered by Arrays.toString.
   */
  public static void sendWarningMessage(ACMessageService messageService, LocMsgId msgId, Object... params) {
    if (messageService != null) {
      messageService.sendWarningMessage(msgId, params);
      if (log.isEnabledFor(Level.WARN)) {
        log.warn("warning:" + msgId + ":" + Arrays.toString(params));
      }
    }
  }

}
