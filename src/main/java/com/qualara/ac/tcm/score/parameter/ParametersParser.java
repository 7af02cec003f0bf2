/*
 * Turns a scoring job's parameter set into a TCMScoreSettings object for time-series scoring.
 * createSettings first copies the dimension, metric and value fields recorded with the built model
 * and finds their column positions. It then hands off to parse, which reads flags, the forecast
 * and fit structures and an optional include/exclude target list. Target series are matched as
 * dash-joined strings of encoded category codes, so the string built by getStrFieldID must match
 * the one split in createSettings. Missing structured members raise ACException, while most flat
 * parameters are applied only when present.
 */
package com.qualara.ac.tcm.score.parameter;

import com.qualara.ac.acbase.ParamParser;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.ACMessageService;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.VarListHelper;
import com.qualara.ac.acmetadata.Variable;
import com.qualara.ac.acmetadata.encoder.Encoder;
import com.qualara.ac.actimeseries.meta.FieldID;
import com.qualara.ac.actimeseries.meta.TSDPOutput;
import com.qualara.ac.tcm.ParallelMode;
import com.qualara.ac.tcm.TargetPredictorGraph;
import com.qualara.ac.tcm.Utility;
import com.qualara.ac.tcm.i18n.Messages;
import com.qualara.ac.tcm.score.base.TCMScoreUtils;
import com.qualara.ac.tcm.score.mr.MRJobType;
import com.qualara.analyticframework.api.parameters.ParamValue;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.parameters.values.BoolParamValue;
import com.qualara.analyticframework.api.parameters.values.IntParamValue;
import com.qualara.analyticframework.api.parameters.values.ListParamValue;
import com.qualara.analyticframework.api.parameters.values.StringParamValue;
import com.qualara.analyticframework.api.parameters.values.StructParamValue;
import com.qualara.datarecord.DataVal;
import com.qualara.math.MissingValue;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class ParametersParser {

	/**
	 * Returns a fixed notice string; nothing in the parsing path calls it.
	 */
	public String copyright() {
		
		return "Copyright Example Corp. 2011"; //$NON-NLS-1$
	}

	/**
	 * Debug messages below are guarded by a level check, so their text is only built when debug
	 * logging is on.
	 */
	private static final Logger  log = Logger.getLogger(ParametersParser.class);
	
	/**Create TCMScoreSettings from Parameters
	 * 
	 * @param parameters
	 * @param tsdpOutput
	 * @param inputDataVarList
	 * @param builtModelDataVarList
	 * @param targetPredictGraph
	 * @return
	 */
	public static TCMScoreSettings createSettings(Parameters parameters, TSDPOutput tsdpOutput, 
			VarList inputDataVarList, VarList builtModelDataVarList, TargetPredictorGraph targetPredictGraph) {
		// Column positions are looked up by name in the input data's variable list, while parse
		// and the metric decoding further down use the built model's variable list.
		TCMScoreSettings settings = new TCMScoreSettings();
		//read model built message
		List<String> dimFieldList = tsdpOutput.getDimFields();
		String metricField = tsdpOutput.getMetricField();
		String valueField = tsdpOutput.getValueField();
		settings.setDimFieldList(dimFieldList);
		settings.setMetricField(metricField);
		List<Integer> dimFieldIndex = Utility.getVarIndex(inputDataVarList, dimFieldList);
		int metricFieldIndex = Utility.getVarIndex(inputDataVarList, metricField);
		settings.setDimensionMetricFieldIndex(dimFieldIndex, metricFieldIndex);
		
		int valueFieldIndex = Utility.getVarIndex(inputDataVarList, valueField);
		settings.setValueFieldIndex(valueFieldIndex);
		settings.setValueField(valueField);
		// parse needs the dimension and metric fields set just above, because it checks the user's
		// dimension list against them and finds their indices. Passing every target series lets it
		// drop or flag requested series the model does not have.
		parse(settings, parameters, builtModelDataVarList, targetPredictGraph.getAllTargetSeries());
		
		// An excluded list is only set by parse after at least one series matched, so here the
		// metric values are narrowed to those still used by some remaining target.
		if(settings.getExcludedTargetList() != null){
			List<String> metricValueList = new ArrayList<String>();
			List<FieldID> excludedTargetList = settings.getExcludedTargetList();
			List<String> allTargetList = targetPredictGraph.getAllTargetSeries();
			Variable metricVar = builtModelDataVarList.getVar(metricField);
			for(String target : allTargetList){
				// Each target string is a dash-joined list of encoded codes with the metric code
				// last; "2-0-3" gives dimension codes 2 and 0 and metric code 3, and the metric
				// encoder turns 3 back into its category text.
				String[] strValues = target.split("-");
				int[] fieldValues = new int[strValues.length];
				for(int i=0; i<strValues.length; i++){
					fieldValues[i] = Integer.parseInt(strValues[i]);
				}
				FieldID tmpFieldID = new FieldID(fieldValues);
				// Relies on FieldID equality to compare the parsed codes with the excluded
				// entries.
				if(!excludedTargetList.contains(tmpFieldID)){
					String metricVal = metricVar.getEncoder().decode(fieldValues[strValues.length-1]).toString();
					if(!metricValueList.contains(metricVal)){
						metricValueList.add(metricVal);
					}
				}
			}
			
			// When no metric value was collected the list is left unset rather than set empty.
			if(metricValueList.size()>0){
				settings.setMetricValueList(metricValueList);
			}
		}
		
		// With no target restriction, every metric category found in the target series is scored;
		// each category is added once, in first-seen order.
		if(settings.isScoreAll() && settings.getMetricValueList()==null) {
			List<String> metricValueList = new ArrayList<String>();
			Variable metricVar = builtModelDataVarList.getVar(metricField);
			for(String target : targetPredictGraph.getAllTargetSeries()){
				int[] dimMetric = TCMScoreUtils.getFieldIDFromStr(target).getDimMetricValue();
				String metricValue = metricVar.getEncoder().decode(dimMetric[dimMetric.length - 1]).toString();
				if(!metricValueList.contains(metricValue)){
					metricValueList.add(metricValue);
				}
			}
			settings.setMetricValueList(metricValueList);
		}
		return settings;
	}
	
	/**
	 * Same as the four-argument form without a target list, so requested series are neither
	 * checked against the model nor wildcard-expanded.
	 */
	public static void parse(TCMScoreSettings settings, Parameters parameters, VarList varList){
			parse(settings, parameters, varList, null);
	}
	
	/**
	 * Some blocks only call a setter when their key is present. Re-estimate, forecast, fit,
	 * confidence level and the two output flags always write a value, falling back to the defaults
	 * shown.
	 */
	public static void parse(TCMScoreSettings settings, Parameters parameters, 
			VarList varList, List<String> allTargetList){
		if (log.isEnabledFor(Level.DEBUG))
			log.debug("parse()");
		ParamParser parser = ParamParser.getParser(parameters);
		// The message service may be null, in which case invalid include targets are not reported.
		ACMessageService msg = settings.getMessageService();
		if (parser.hasParam("isDataEncoded")) {
			settings.setDataEncoded(parser.getBool("isDataEncoded"));
		}
		// Must be read before outputOriginalValue further down, because that read is skipped when
		// input data is echoed.
		if (parser.hasParam("isOutputInputData")){
			settings.setOutputInputData(parser.getBool("isOutputInputData"));
		}
		//Read include/exclude target settings (Field Settings)
		if (parser.hasParam("fieldSetting") && varList!=null) {
			// This block runs only when fieldSetting is given and a variable list exists to encode
			// requested values; otherwise no target filtering is done.
			StructParamValue fieldSetting = getStructParameterValue(parameters,"fieldSetting");
			// Once fieldSetting is present, fieldType, fieldNameList and seriesIDList are all
			// required, or a missing-setting ACException is thrown.
			FieldType fieldType = FieldType.fromString(getStringValue(fieldSetting, "fieldType", "fieldSetting"));
			int[] inputDimFieldOrder = null;
			StructParamValue fileNameList = getStructParameterValue(fieldSetting,"fieldNameList");			
			// An optional dimFieldList states the column order of each seriesIDList row; it must
			// name the same fields as the model, in any order.
			if(fileNameList.get("dimFieldList") != null){
				List<String> inputDimFieldList = null;
				inputDimFieldList = getStringListValue(fileNameList,"dimFieldList","fieldNameList");
				if(inputDimFieldList != null && inputDimFieldList.size() > 0){
					boolean isSame = comparedDimFieldList(inputDimFieldList,settings.getDimFieldList());
					if(!isSame){
						throw new ACException(Messages.INVALID_DIM_FIELD_LIST_SETTING);
					}
					// if input dimData's order is different from model, map model order to input order
					
					inputDimFieldOrder = new int[inputDimFieldList.size()];
					// inputDimFieldOrder[i] holds the row position of the model's i-th dimension;
					// for model [region, store] and input [store, region] it becomes [1, 0].
					List<String>	modelBuiltDimFieldList =settings.getDimFieldList();
					for(int i=0; i<modelBuiltDimFieldList.size(); i++){
						for(int j=0; j<inputDimFieldList.size(); j++){
							if(modelBuiltDimFieldList.get(i).equals(inputDimFieldList.get(j))){
								inputDimFieldOrder[i] = j;
								break;
							}
						}
					}
				}
			}
			List<FieldID> fieldIDList =null;
			List<String> metricValueList = new ArrayList<String>();
			List<List<String>> invalidTargetList = new ArrayList<List<String>>();
			// Indices come from the passed variable list, with the metric index appended last to
			// match the row layout after reordering.
			List<Integer> dimFieldIndex = Utility.getVarIndex(varList, settings.getDimFieldList());
			int metricFieldIndex = Utility.getVarIndex(varList, settings.getMetricField());
			int[] DimensionMetricFieldIndex = getDimensionMetricFieldIndex(dimFieldIndex, metricFieldIndex);
			
			fieldIDList = getFieldIDList(allTargetList, varList, inputDimFieldOrder,
						DimensionMetricFieldIndex, fileNameList, "seriesIDList", "fieldNameList",metricValueList,invalidTargetList);
			// Any matched series turns off score-all; the field type then decides whether the
			// matches become the included or the excluded set.
			if(fieldIDList.size()>0) {
				settings.setScoreAll(false);
				// Field types are compared through their string form.
				if(fieldType.toString().equals(FieldType.INCLUDED_TARGET_LIST.toString())){
					settings.setIncludedTargetList(fieldIDList);
					settings.setMetricValueList(metricValueList);
					// Rows that matched no model series are joined into one comma-separated
					// warning instead of failing, as long as at least one row matched.
					if(invalidTargetList.size()>0){
						StringBuilder targetName = new StringBuilder(TCMScoreUtils.dimMetricValueToString(invalidTargetList.get(0)));
						for(int i=1; i<invalidTargetList.size(); i++){
							targetName.append(",");
							targetName.append(TCMScoreUtils.dimMetricValueToString(invalidTargetList.get(i)));
						}
						if(msg != null){
							TCMScoreUtils.sendWarningMessage(msg, Messages.INVALID_TARGET_NAME, targetName);
						}
					}
				}else{
					// Excluding every series of the model leaves nothing to score, so this is
					// rejected with the same error as an empty include list.
					if(fieldIDList.size() == allTargetList.size()){
						throw new ACException(Messages.NO_VALID_INCLUDE_TARGET_NAME);
					}
					settings.setExcludedTargetList(fieldIDList);
				}
			}else if(fieldIDList.size()==0 && invalidTargetList.size()>0) {
				// Only unmatched rows were given: an include list then selects nothing and fails,
				// while an exclude list removes nothing and all series are scored.
				if(fieldType.toString().equals(FieldType.INCLUDED_TARGET_LIST.toString())){
					throw new ACException(Messages.NO_VALID_INCLUDE_TARGET_NAME);
				}
				settings.setScoreAll(true);
			}else{
				// No rows remained, for example when every row was empty and dropped, so
				// everything is scored.
				settings.setScoreAll(true);
			}
		}
		
		//User specified "re-estimate"? default is false
		boolean isReestimate = false;
		if (parser.hasParam("re-estimate")) {
			isReestimate = parser.getBool("re-estimate");
		} 
		settings.setReestimate(isReestimate);
		
		//User specified "doForecast"? Defaults to true. OR "forecast" have complex structure?
		boolean isForecast = true;
		//User specified "forecastSpan"? Defaults to 1.
		int forcastSpan = 1;
		//User specified "forecastInterval"? Defaults to false;
		boolean forcastInterval = false;
		//User specified "forecastParallelMode"? Defaults to "AUTO_SELECT"
		String forecastParalleMode = "AUTO_SELECT";
		// Forecast sub-keys are read only when doForecast is present and true; a structure without
		// doForecast, or with it false, leaves span, interval and parallel mode at their defaults.
		if (parser.hasParam("forecast")){
			StructParamValue forecast = getStructParameterValue(parameters,"forecast");
			if(forecast.get("doForecast")!=null){
				isForecast = getBoolValue(forecast, "doForecast", "forecast");
				if (isForecast ){
					if (forecast.get("forecastSpan")!=null){
						forcastSpan = getIntValue(forecast, "forecastSpan", "forecast");
					}
					if (forecast.get("forecastInterval")!=null){
						forcastInterval = getBoolValue(forecast, "forecastInterval", "forecast");
					}
					if (forecast.get("forecastParallelMode")!=null){
						forecastParalleMode = getStringValue(forecast, "forecastParallelMode", "forecast");
					}
				}
			}
		}
		settings.setForecast(isForecast);
		settings.setForecastSpan(forcastSpan);
		settings.setForecastInterval(forcastInterval);
		// The mode name, given or the default "AUTO_SELECT", is converted through
		// ParallelMode.fromString.
		settings.setForecastParallelMode(ParallelMode.fromString(forecastParalleMode));

		//User specified "fit" ? Defaults to false OR 'fit' have complex structure?
		boolean isFit = false;
		boolean fitInterval = false;
		boolean fitResidual = false;
		// As with forecast, fit sub-keys are read only when doFit is present and true;
		// fitStartPosition is written only when given, so otherwise the settings keep their
		// current start position.
		if (parser.hasParam("fit")){
			StructParamValue fit = getStructParameterValue(parameters,"fit");
			if(fit.get("doFit")!=null){
				isFit = getBoolValue(fit, "doFit", "fit");
				if(isFit){
					if(fit.get("fitInterval")!=null){
						fitInterval = getBoolValue(fit, "fitInterval", "doFit");
					}
					if (fit.get("fitResidual")!=null){
						fitResidual = getBoolValue(fit, "fitResidual", "doFit");
					}
					if(fit.get("fitStartPosition")!=null){
						int fitStartPos = getIntValue(fit, "fitStartPosition", "doFit");
						settings.setFitStartPosition(fitStartPos);
					}
				}
			}
		}
		settings.setFit(isFit);
		settings.setFitInterval(fitInterval);
		settings.setFitResidual(fitResidual);
		
//		User specified  "confidenceLevel"? Defaults to 0.95.
		double confidenLevel = 0.95;
		if (parser.hasParam("confidenceLevel")){
			confidenLevel = parser.getDouble("confidenceLevel");
		}
		settings.setConfidenLevel(confidenLevel);
		
		// User Specified outputOriginalValue" , DefaultValue= false
		boolean isOutOriginalVal = false;
		// Original values are only read when input data is not echoed into the output; otherwise
		// this flag is forced to false.
		if (!settings.isOutputInputData()) {
			if(parser.hasParam("outputOriginalValue")){
				isOutOriginalVal = parser.getBool("outputOriginalValue");
			}
		}
		settings.setOutOriginalVal(isOutOriginalVal);
		
		// User Specified outputFutureFlag" , DefaultValue= false
		boolean isOutFutureFlag = false;
		if (parser.hasParam("outputFutureFlag")){
			isOutFutureFlag = parser.getBool("outputFutureFlag");
		}
		settings.setOutFutureFlag(isOutFutureFlag);
		
		// User Specified currentMapReduceJobType
		if (parser.hasParam("currentMapReduceJobType")){
			// This and the keys that follow are optional; when a key is absent its setter is not
			// called and the settings keep their prior value.
			String jobType = parser.getString("currentMapReduceJobType");
			settings.setCurJobType(MRJobType.fromString(jobType));
		}
		
		
		// User Specified currentForecastStepNumber
		if (parser.hasParam("currentForecastStepNumber")){
			settings.setCurForecaststep(parser.getInt("currentForecastStepNumber"));
		}	
		
		// User Specified mapMaxReestimateModels
		if (parser.hasParam("mapMaxReestimateModels")){
			settings.setMapMaxReestimateModels(parser.getInt("mapMaxReestimateModels"));
		}
		
		// User Specified mapMaxFitModels
		if (parser.hasParam("mapMaxFitModels")){
			settings.setMapMaxFitModels(parser.getInt("mapMaxFitModels"));
		}						
																			
		// User Specified mapMinFitModels
		if (parser.hasParam("mapMinFitModels")){
			settings.setMapMinFitModels(parser.getInt("mapMinFitModels"));
		}
		
		// User Specified mapMaxForecastModels
		if (parser.hasParam("mapMaxForecastModels")){
			settings.setMapMaxForecastModels(parser.getInt("mapMaxForecastModels"));
		}
		
		// User Specified mapRedMinForecastModels
		if (parser.hasParam("mapRedMinForecastModels")){
			settings.setMapRedMinForecastModels(parser.getInt("mapRedMinForecastModels"));
		}
		
		// User Specified maxMultiStepForecastModels
		if (parser.hasParam("MaxMultiStepForecastModels")){
			// The key is matched exactly as written, with a capital M.
			settings.setMaxMultiStepForecastModels(parser.getInt("MaxMultiStepForecastModels"));
		}
		
		// User Specified useGraph
		if (parser.hasParam("useGraph")){
			settings.setUsedGraph(parser.getBool("useGraph"));
		}
		// User Specified doMultiStepsForecast
		if (parser.hasParam("doMultiStepsForecast")){
			settings.setMultiStpesForecast(parser.getBool("doMultiStepsForecast"));
		}
				
		// User Specified isDataParallelMode
		if(parser.hasParam("isDataParallelMode")){
			settings.setDataParallelMode(parser.getBool("isDataParallelMode"));
		}
		
		if (log.isEnabledFor(Level.DEBUG))
			log.debug("parse() end");
	}
	
	
	public static void parse (TCMScoreSettings settings, Parameters parameters){
		parse(settings, parameters, null);
	}
	
	/**
	 * Looks up a top-level structured parameter and raises a missing-setting ACException naming it
	 * when absent.
	 */
	private static StructParamValue getStructParameterValue(Parameters parameters, String parameterName){
		
		Parameter param = parameters.getParameter(parameterName);
		if (param ==null){
			throw new ACException ("MISSING_SETTING", Messages.MISSING_SETTING, parameterName);
		}
		StructParamValue paramValue = param.getValueAs(StructParamValue.class);
		return paramValue;
	}
	
	/**
	 * Each typed getter below follows one pattern: a missing member raises a missing-setting
	 * ACException whose argument is parentName:parameterName, such as "forecast:forecastSpan".
	 */
	private static boolean getBoolValue (StructParamValue structParamVal, String parameterName, String parentName){
		Parameter param = structParamVal.get(parameterName);
		if (param ==null){
			throw new ACException("MISSING_SETTING", Messages.MISSING_SETTING , parentName+":"+parameterName);
		}
		BoolParamValue paramVal = param.getValueAs(BoolParamValue.class);
		return paramVal.getValue();
	}
	
	private static int getIntValue (StructParamValue structParamVal, String parameterName, String parentName){
		Parameter param = structParamVal.get(parameterName);
		if (param ==null){
			throw new ACException("MISSING_SETTING", Messages.MISSING_SETTING, parentName+":"+parameterName);
		}
		IntParamValue paramVal = param.getValueAs(IntParamValue.class);
		return paramVal.getValue().intValue();
	}
	
	private static String getStringValue (StructParamValue structParamVal, String parameterName, String parentName){
		Parameter param = structParamVal.get(parameterName);
		if (param == null){
			throw new ACException("MISSING_SETTING", Messages.MISSING_SETTING, parentName+":"+parameterName);
		}
		StringParamValue paramVal = param.getValueAs(StringParamValue.class);
		return paramVal.getValue();
	}
	
	/**
	 * Reads a list parameter and converts it to its string elements through getListStringValue.
	 */
	private static List<String> getStringListValue(StructParamValue structParamVal, String parameterName, String parentName){
		Parameter param = structParamVal.get(parameterName);
		if (param ==null){
			throw new ACException("MISSING_SETTING", Messages.MISSING_SETTING, parentName+":"+parameterName);
		}
		List<String> stringList = null;
		ListParamValue paramVal = param.getValueAs(ListParamValue.class);
		stringList = getListStringValue(paramVal);
		return stringList;
	}
	
	/**
	 * Reads a list of string lists, such as seriesIDList, where each inner list is one target row.
	 */
	private static List<List<String>> getStringListListValue(StructParamValue structParamVal, String parameterName, String parentName){
		Parameter param = structParamVal.get(parameterName);
		if (param ==null){
			throw new ACException("MISSING_SETTING", Messages.MISSING_SETTING, parentName+":"+parameterName);
		}
		List<List<String>> stringListList = null;
		ListParamValue paramVal = param.getValueAs(ListParamValue.class);
		stringListList = getListListStringValue(paramVal);
		return stringListList;
	}
	
	/**
	 * Same lookup as the top-level form but inside an already read structure; the error names only
	 * the member, not its parent.
	 */
	private static StructParamValue getStructParameterValue(StructParamValue strctParam, String parameterName){
		Parameter param = strctParam.get(parameterName);
		if (param ==null){
			throw new ACException ("MISSING_SETTING", Messages.MISSING_SETTING, parameterName);
		}
		StructParamValue paramValue = param.getValueAs(StructParamValue.class);
		return paramValue;
	}
	
	/**
	 * Each element is cast to StringParamValue, so the list must hold strings; null strings are
	 * skipped and a null parameter yields an empty list.
	 */
	private static List<String> getListStringValue(ParamValue param){
		List<String> ss = new ArrayList<String>();
		
		if(param != null){
			ListParamValue listParamVal = (ListParamValue)param;
			for(ParamValue paramVal : listParamVal){
				String varName = ((StringParamValue) paramVal).getValue();
				if(varName != null){
					ss.add(varName);
				}
			}
		}
		
		return ss;
	}
	
	/**
	 * Inner lists that end up empty are dropped, so a blank row in seriesIDList is ignored rather
	 * than reported as invalid.
	 */
	private static List<List<String>> getListListStringValue(ParamValue param){
		List<List<String>> sss = new ArrayList<List<String>>();
		
		if(param != null){
			ListParamValue listParamVal = (ListParamValue)param;
			for(ParamValue paramVal : listParamVal){
				List<String> ss = getListStringValue(paramVal);
				if(ss.size()> 0 ){
					sss.add(ss);
				}
			}
		}
		
		return sss;
	}
	
	// compare two name list is the same or not
	private static boolean comparedDimFieldList(List<String> srcDimFieldList, List<String> comparedDimField){
		// Lists match when they are the same object, or when they have equal size and every name
		// in the second appears in the first; order is ignored, so [a, b] matches [b, a].
		boolean res = false;
		if(srcDimFieldList == comparedDimField)
			res =  true;
		else{
			if(srcDimFieldList.size() == comparedDimField.size()){
				boolean containOthers = false;
				for(String dimName : comparedDimField){
					if(!srcDimFieldList.contains(dimName)){
						containOthers = true;
						break;
					}
				}
				if(!containOthers)
					res = true;
				return res;
			}

		}
		return res;
	}
	
	/**
	 * Turns each row of the named list into a FieldID, collecting requested metric values into
	 * metricValueList. When allTargetList is given, rows matching no model series go into
	 * invalidTargetSeries. Duplicates are kept out of the result.
	 */
	private static List<FieldID> getFieldIDList(List<String> allTargetList, 
				VarList varList, int[] dimMetricFieldOrder,
				int[] dimMetricFieldIndex, 
				StructParamValue structParamVal, String parameterName, String parentName, 
				List<String> metricValueList,	List<List<String>> invalidTargetSeries){
		
		List<FieldID> fieldIDList = new ArrayList<FieldID>();
		
		List<List<String>> ss = getStringListListValue(structParamVal, parameterName, parentName);
		
		if(ss.size() > 0) {
			for(int i=0; i<ss.size(); i++){
				List<String> valueList = null;
				String metricValue = null; 
				// With a reorder map, dimensions are picked in model order and the metric comes
				// from the position after the dimensions; row [S1, East, Sales] with map [1, 0]
				// gives [East, S1, Sales].
				if(dimMetricFieldOrder != null){
					valueList = new ArrayList<String>(0);
					for(int j=0; j<dimMetricFieldOrder.length; j++){
						valueList.add(ss.get(i).get(dimMetricFieldOrder[j]));
					}
					valueList.add(ss.get(i).get(dimMetricFieldOrder.length));
					metricValue = ss.get(i).get(dimMetricFieldOrder.length);
				}else{
					// Without a map the row is used as given and its last entry is the metric
					// value.
					valueList = ss.get(i);
					int size = ss.get(i).size();
					metricValue = ss.get(i).get(size - 1);
				}
				
				// an empty metric value selects every metric category
				if(metricValue.equals("")){
					// The metric variable is the last entry of dimMetricFieldIndex; every category
					// code from 0 below its category count is decoded and added once.
					Encoder metricEncoder = varList.getVar(dimMetricFieldIndex[dimMetricFieldIndex.length -1]).getEncoder();
					int numOfMetricCategories = metricEncoder.getNumOfCategories();
					for (int cateIdx = 0; cateIdx < numOfMetricCategories; cateIdx++) {
						final String metricCateValue = metricEncoder.decode(cateIdx)
								.toString();
						if (metricValueList.indexOf(metricCateValue) == -1) {
							metricValueList.add(metricCateValue);
						}
					}
				}else{
					if(metricValueList.indexOf(metricValue) == -1)
						metricValueList.add(metricValue);
				}
				
				// A null FieldID means the row had the wrong width or held a value the encoders do
				// not know.
				FieldID fieldID = getFieldID(varList, valueList, dimMetricFieldIndex);
				// if fieldID have Wild Card
				if(allTargetList != null){
					if(fieldID != null){
						// Wildcard expansions are kept only if they name a model series; absent
						// expansions are dropped silently rather than reported.
						if(fieldID.hasWildcard()){
							List<FieldID> wildcardFieldIDList = Utility.expandWildcardFieldID(varList, fieldID, dimMetricFieldIndex);
							if(wildcardFieldIDList != null && wildcardFieldIDList.size() > 0){
								for(FieldID wildcardFieldID : wildcardFieldIDList){
									String strFieldID = getStrFieldID(wildcardFieldID);
									if(allTargetList.contains(strFieldID)){
										if(!fieldIDList.contains(wildcardFieldID))
											fieldIDList.add(wildcardFieldID);
									}
								}
							} 
						}else{
							// The string form is needed because the model's series are held as
							// dash-joined code strings.
							String strFieldID = getStrFieldID(fieldID);
							if(allTargetList.contains(strFieldID)){
								if(!fieldIDList.contains(fieldID))
								fieldIDList.add(fieldID);
							}else{
								invalidTargetSeries.add(ss.get(i));
							}
						}
					}else{ // maybe the value of field is invalidSring--will not exist in model
						invalidTargetSeries.add(ss.get(i));
					}
				} else { // in this case (allTargetList is null(not from context)), the no need to judge the field exist/have wildcard etc.
					// Without a target list there is nothing to validate against, so every
					// encodable row is kept and none is reported invalid.
					if(fieldID != null){
						if(!fieldIDList.contains(fieldID))
							fieldIDList.add(fieldID);
					} 
				}
			}
		}
		return fieldIDList;
	}
	
	// get fieldIDStr From FieldID
	private static String getStrFieldID(FieldID fieldID){
		// Joins the codes with dashes, metric code last; codes [2, 0, 3] give "2-0-3", the form
		// split in createSettings. At least one code is assumed.
		int[] dimMtricIdx = fieldID.getDimMetricValue();
		StringBuilder strFieldID = new StringBuilder("");
		for(int i=0; i<dimMtricIdx.length-1; i++){
			strFieldID.append(Integer.toString(dimMtricIdx[i]));
			strFieldID.append("-");
		}
		strFieldID.append(Integer.toString(dimMtricIdx[dimMtricIdx.length-1])); // metricIndex
		return strFieldID.toString();
	}
	
	// get FieldID from dimension/metric value strings
	private static FieldID getFieldID(VarList varList, List<String> dimMetricValue, int[] dimMetricFieldIndex){
	
		// A row whose length differs from the dimension-plus-metric count yields null, which
		// getFieldIDList treats as invalid.
		if(dimMetricFieldIndex.length != dimMetricValue.size()){
			return null;
		}
		
		List<DataVal> vvv = new ArrayList<DataVal>();
		for(int i=0;i<dimMetricFieldIndex.length;i++){
			Variable var =varList.getVar(dimMetricFieldIndex[i]);
			// Each string is converted to a DataVal using that variable's storage type before
			// encoding.
			vvv.add(VarListHelper.toDataVal(dimMetricValue.get(i), var.getStorage()));
		}
		return getFieldID2(varList, vvv, dimMetricFieldIndex);
	}
	
	// get FieldID From List<DataVal> dimMetricValue
	private static FieldID getFieldID2(VarList varList, List<DataVal> dimMetricValue, int[] dimMetricFieldIndex){
		
		int[] ids =new int[dimMetricFieldIndex.length];
		for (int i=0;i<dimMetricFieldIndex.length;i++){
			String s =dimMetricValue.get(i).toString();
			double t=-1;
			// An empty value is not encoded and stays -1.
			if (s.length() > 0){
				Encoder encoder = varList.getVar(dimMetricFieldIndex[i]).getEncoder();
				// encodeConst gives the category code; a missing result means the value is
				// unknown, and the whole row yields null. The code is truncated to int when
				// stored.
				t=encoder.encodeConst(dimMetricValue.get(i));
				if (MissingValue.isMissing(t)){
					return null;
				}
			}
			ids[i]=(int)t;
			
		}
		return new FieldID(ids);
	}
	
	// dimension field + metric field Index
	private static int[] getDimensionMetricFieldIndex(List<Integer> dimFieldIndexList, int metricFieldIndex){
		
		// Builds the dimension indices followed by the metric index; dimensions [4, 7] and metric
		// 2 give [4, 7, 2], and a null dimension list gives just [2].
		int[] d=new int[1];
		if (dimFieldIndexList != null){
			int s= dimFieldIndexList.size();
			d =new int[s+1];
			for (int i= 0; i< s; i++){
				d[i]=dimFieldIndexList.get(i);
			}
		}
		d[d.length-1]=metricFieldIndex;
		return d;
	}
}
