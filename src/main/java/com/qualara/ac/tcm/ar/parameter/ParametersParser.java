/*
 * Builds an ARSetting from the time series data preparation output, the input variable list, the
 * target predictor graph and the framework parameters. createSetting stores the dimension, metric
 * and value field names and their variable indexes. It also collects the graph series that are not
 * TCM targets, wraps the message service, and then calls parse. parse reads the optional
 * isDataEncoded, fieldSetting, forecast and outputOriginalValue parameters. It turns fieldSetting
 * into encoded FieldID targets through getFieldIDList, getFieldID and getFieldID2. The dimension
 * and metric indexes and the message service must be on the setting before parse runs, because
 * parse reads both back from it.
 */
package com.qualara.ac.tcm.ar.parameter;

import com.qualara.ac.acbase.ParamParser;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.ACMessageService;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.VarListHelper;
import com.qualara.ac.acmetadata.Variable;
import com.qualara.ac.acmetadata.VariableStorage;
import com.qualara.ac.acmetadata.encoder.Encoder;
import com.qualara.ac.actimeseries.meta.FieldID;
import com.qualara.ac.actimeseries.meta.TSDPOutput;
import com.qualara.ac.tcm.TargetPredictorGraph;
import com.qualara.ac.tcm.Utility;
import com.qualara.ac.tcm.i18n.Messages;
import com.qualara.ac.tcm.score.base.TCMScoreUtils;
import com.qualara.analyticframework.api.MessageService;
import com.qualara.analyticframework.api.parameters.ParamValue;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.parameters.values.BoolParamValue;
import com.qualara.analyticframework.api.parameters.values.IntParamValue;
import com.qualara.analyticframework.api.parameters.values.ListParamValue;
import com.qualara.analyticframework.api.parameters.values.StringParamValue;
import com.qualara.analyticframework.api.parameters.values.StructParamValue;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.StringVal;
import com.qualara.math.MissingValue;

import java.util.ArrayList;
import java.util.List;

/**
 * The auto regression parameter parser.
 */
public class ParametersParser {

	public String copyright() {
	    return "Copyright Example Vendor 2011";
    }

	/**
	 * Create the auto regression setting with the input parameters.
	 * 
	 * @param parameters
	 *            The parameters.
	 * @param msgSrv
	 *            The message service.
	 * @param tsdpOutput
	 *            The time series data preparation output.
	 * @param inputDataVarList
	 *            The input data variable list.
	 * @param targetPredictGraph
	 *            The target predictor graph.
	 * @return The spec fit auto regression setting.
	 */
	public static ARSetting createSetting(Parameters parameters, MessageService msgSrv, TSDPOutput tsdpOutput, VarList inputDataVarList, TargetPredictorGraph targetPredictGraph) {
		ARSetting setting = new ARSetting();
		// get pass down fields from tsdp
		List<String> dimFieldList = tsdpOutput.getDimFields();
		String metricField = tsdpOutput.getMetricField();
		String valueField = tsdpOutput.getValueField();
		setting.setDimFieldList(dimFieldList);
		setting.setMetricField(metricField);
		List<Integer> dimFieldIndex = Utility.getVarIndex(inputDataVarList, dimFieldList);
		int metricFieldIndex = Utility.getVarIndex(inputDataVarList, metricField);
		// The dimension indexes and the metric index are stored together, and
		// getDimensionMetricFieldIndex later returns them as one array with the metric index last.
		// getFieldID relies on this order to line up each series ID row, whose metric value also
		// comes last.
		setting.setDimensionMetricFieldIndex(dimFieldIndex, metricFieldIndex);
		int valueFieldIndex = Utility.getVarIndex(inputDataVarList, valueField);
		setting.setValueFieldIndex(valueFieldIndex);
		setting.setValueField(valueField);
		// target field names
		List<String> arTargetList = new ArrayList<String>();
		// Only series in the graph that are not TCM targets become candidate AR targets. For
		// example, all series [a, b, c] and TCM targets [b] give [a, c]. parse compares these
		// strings with the hyphen-joined codes built by getStrFieldID, so a series can only match
		// when it is named in that form.
		List<String> tcmTargetList = targetPredictGraph.getAllTargetSeries();
		List<String> allList = targetPredictGraph.getAllSeries();
		// put all the target series which not in TCM targetList into arTargetList
		for(String target : allList){
			if(!tcmTargetList.contains(target)){
				arTargetList.add(target);
			}
		}

		// With no framework message service, the setting keeps a null service and parse skips the
		// invalid-target warning.
		if(msgSrv != null) {
			setting.setMessageService(new ACMessageService(msgSrv));
		}
		parse(setting, parameters, inputDataVarList, arTargetList);
		return setting;
	}

	/**
	 * Convert the parameters to auto regression setting.
	 */
	public static void parse(ARSetting setting, Parameters parameters,
	                          VarList varList, List<String> allTargetList) {
		// Only isDataEncoded is left untouched when absent. forecastSpan and outputOriginalValue
		// are always written, so their defaults overwrite any earlier values on the setting.
		ParamParser parser = ParamParser.getParser(parameters);
		ACMessageService msg = setting.getMessageService();

		if (parser.hasParam("isDataEncoded")) {
			setting.setDataEncoded(parser.getBool("isDataEncoded"));
		}

		// When varList is null, fieldSetting is ignored entirely and the target and metric value
		// lists stay null.
		if(parser.hasParam("fieldSetting") && varList != null) {
			StructParamValue fieldSetting = getStructParameterValue(parameters, "fieldSetting");
			// fieldNameList is required inside fieldSetting; if it is absent,
			// getStructParameterValue throws MISSING_SETTING.
			StructParamValue fileNameList = getStructParameterValue(fieldSetting, "fieldNameList");
			
			if(fileNameList.get("dimFieldList") != null) {
				List<String> inputDimFieldList = null;
				inputDimFieldList = getStringListValue(fileNameList, "dimFieldList", "fieldNameList");
				// An empty or absent dimFieldList skips the check. A non-empty one must name the
				// same fields as the TSDP dimension fields, in any order, or
				// INVALID_DIM_FIELD_LIST_SETTING is thrown.
				if (inputDimFieldList != null && inputDimFieldList.size() > 0) {
					boolean isSame = comparedDimFieldList(inputDimFieldList, setting.getDimFieldList());
					if (!isSame) {
						throw new ACException(Messages.INVALID_DIM_FIELD_LIST_SETTING);
					}
				}
			}

			List<FieldID> fieldIDList = null;
			List<String> metricValueList = new ArrayList<String>();
			List<List<String>> invalidTargetList = new ArrayList<List<String>>();
			// metricValueList and invalidTargetList are filled in place by getFieldIDList, which
			// gives the distinct metric values of the accepted targets and the raw rows that could
			// not be matched.
			fieldIDList = getFieldIDList(allTargetList, varList, setting.getDimensionMetricFieldIndex(), fileNameList, "seriesIDList", "fieldNameList", metricValueList, invalidTargetList);
			// If at least one target resolves, unmatched rows only produce one comma-joined
			// warning. If none resolve, parsing fails even when rows were supplied.
			if(fieldIDList.size() > 0){
				setting.setTargetList(fieldIDList);
				setting.setMetricValueList(metricValueList);
				if(invalidTargetList.size() > 0){
					StringBuilder targetName = new StringBuilder(TCMScoreUtils.dimMetricValueToString(invalidTargetList.get(0)));
					for(int i = 1; i < invalidTargetList.size(); i++){
						targetName.append(",");
						targetName.append(TCMScoreUtils.dimMetricValueToString(invalidTargetList.get(i)));
					}
					if(msg != null){
						TCMScoreUtils.sendWarningMessage(msg, Messages.INVALID_TARGET_NAME, targetName);
					}
				}
			} else if(fieldIDList.size() == 0){
				throw new ACException(Messages.NO_VALID_INCLUDE_TARGET_NAME);
			}
		}
		
		// The span stays 1 unless both the forecast struct and its forecastSpan entry are present.
		int forcastSpan = 1;
		if(parser.hasParam("forecast")) {
			StructParamValue forecast = getStructParameterValue(parameters, "forecast");
			if(forecast.get("forecastSpan") != null) {
				forcastSpan = getIntValue(forecast, "forecastSpan", "forecast");
			}
		}
		setting.setForecastSpan(forcastSpan);
		
		boolean isOutOriginalVal = false;
		if(parser.hasParam("outputOriginalValue"))
			isOutOriginalVal = parser.getBool("outputOriginalValue");
		setting.setOutOriginalVal(isOutOriginalVal);
		
	}

	@SuppressWarnings("boxing")
	private static StructParamValue getStructParameterValue(Parameters parameters, String parameterName) {
		Parameter param = parameters.getParameter(parameterName);
		if(param == null)
			throw new ACException("MISSING_SETTING", Messages.MISSING_SETTING, parameterName);
		StructParamValue paramValue = param.getValueAs(StructParamValue.class);
		return paramValue;
	}

	@SuppressWarnings("boxing")
    private static boolean getBoolValue(StructParamValue structParamVal, String parameterName, String parentName) {
		Parameter param = structParamVal.get(parameterName);
		if(param == null)
			throw new ACException("MISSING_SETTING", Messages.MISSING_SETTING, parentName + ":" + parameterName);
		BoolParamValue paramVal = param.getValueAs(BoolParamValue.class);
		return paramVal.getValue();
	}
	
	@SuppressWarnings("boxing")
    private static int getIntValue(StructParamValue structParamVal, String parameterName, String parentName) {
		Parameter param = structParamVal.get(parameterName);
		if(param == null)
			throw new ACException("MISSING_SETTING", Messages.MISSING_SETTING, parentName + ":" + parameterName);
		IntParamValue paramVal = param.getValueAs(IntParamValue.class);
		return (paramVal.getValue()).intValue();
	}
	
	/**
	 * Reads a list of strings; a missing entry throws, but a present empty list returns an empty
	 * list.
	 */
	private static List<String> getStringListValue(StructParamValue structParamVal, String parameterName, String parentName) {
		Parameter param = structParamVal.get(parameterName);
		if(param == null)
			throw new ACException("MISSING_SETTING", Messages.MISSING_SETTING, parentName + ":" + parameterName);
		List<String> stringList = null;
		ListParamValue paramVal = param.getValueAs(ListParamValue.class);
		stringList = getListStringValue(paramVal);
		return stringList;
	}
	
	/**
	 * Reads a list of string lists such as seriesIDList, with one inner list per series ID.
	 */
	private static List<List<String>> getStringListListValue(StructParamValue structParamVal, String parameterName, String parentName) {
		Parameter param = structParamVal.get(parameterName);
		if(param == null)
			throw new ACException("MISSING_SETTING", Messages.MISSING_SETTING, parentName + ":" + parameterName);
		List<List<String>> stringListList = null;
		ListParamValue paramVal = param.getValueAs(ListParamValue.class);
		stringListList = getListListStringValue(paramVal);
		return stringListList;
	}
	
	@SuppressWarnings("boxing")
	private static StructParamValue getStructParameterValue(StructParamValue strctParam, String parameterName) {
		Parameter param = strctParam.get(parameterName);
		if(param == null)
			throw new ACException("MISSING_SETTING", Messages.MISSING_SETTING, parameterName);
		StructParamValue paramValue = param.getValueAs(StructParamValue.class);
		return paramValue;
	}
		
	/**
	 * Each element is cast to StringParamValue, null strings are dropped, and a null param yields
	 * an empty list instead of null.
	 */
	private static List<String> getListStringValue(ParamValue param){
		List<String> values = new ArrayList<String>();
		if(param != null){
			ListParamValue listParamVal = (ListParamValue) param;
			for(ParamValue paramVal : listParamVal){
				String varName = ((StringParamValue)paramVal).getValue();
				if(varName != null)
					values.add(varName);
			}
		}
		return values;
	}
	
	/**
	 * Inner lists that end up empty are dropped, including ones whose strings were all null. This
	 * keeps getFieldIDList from reading element size - 1 of an empty row.
	 */
	private static List<List<String>> getListListStringValue(ParamValue param){
		List<List<String>> valueLists = new ArrayList<List<String>>();
		if(param != null){
			ListParamValue listParamVal = (ListParamValue) param;
			for(ParamValue paramVal : listParamVal){
				List<String> values = getListStringValue(paramVal);
				if(values.size() > 0)
					valueLists.add(values);
			}
		}
		return valueLists;
	}
	
	/**
	 * Returns true for the same reference. Otherwise it needs equal sizes and every compared name
	 * present in the source list, so order does not matter. For example, [region, product] against
	 * [product, region] gives true.
	 */
	private static boolean comparedDimFieldList(List<String> srcDimFieldList, List<String> comparedDimField){
		boolean res = false;
		if (srcDimFieldList == comparedDimField) 
            res = true;
		else if (srcDimFieldList.size() == comparedDimField.size()) {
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
		return res;
	}
	
	private static List<FieldID> getFieldIDList(List<String> allTargetList, VarList varList, int[] dimMetricFieldIndex, StructParamValue structParamVal, String parameterName
			, String parentName, List<String> metricValueList, List<List<String>> invalidTargetSeries) {	
		// Each row lists the dimension values followed by the metric value. Rows resolve to
		// encoded FieldIDs, and duplicates are skipped in both the ID list and the metric value
		// list.
		List<FieldID> fieldIDList = new ArrayList<FieldID>();
		List<List<String>> seriesValues = getStringListListValue(structParamVal, parameterName, parentName);
		if(seriesValues.size() > 0){
			for (int i = 0; i < seriesValues.size(); i++) {
				List<String> valueList = null;
				String metricValue = null;

				valueList = seriesValues.get(i);
				int size = seriesValues.get(i).size();
				metricValue = seriesValues.get(i).get(size - 1);
				// A null result means the row length did not match the index count or a value
				// could not be encoded. When a target list is given, such rows are recorded as
				// invalid.
				FieldID fieldID = getFieldID(varList, valueList, dimMetricFieldIndex);
				
				// With a null target list, every resolvable ID is accepted without matching and no
				// metric values are collected. createSetting always passes a list.
				if(allTargetList != null){
					if(fieldID != null){
						// A wildcard ID is expanded into concrete IDs, and each one is kept only
						// if its hyphen-joined form is a target. Its metric value is recovered by
						// decoding the last code with the metric encoder. Expanded IDs that match
						// no target, and wildcards with no match at all, are not reported as
						// invalid.
						if(fieldID.hasWildcard()){
							Encoder metricEncoder = varList.getVar(dimMetricFieldIndex[dimMetricFieldIndex.length - 1]).getEncoder();
							List<FieldID> wildcardFieldIDList = Utility.expandWildcardFieldID(varList, fieldID, dimMetricFieldIndex);
							if(wildcardFieldIDList != null && wildcardFieldIDList.size() > 0) {
								for(FieldID wildcardFieldID : wildcardFieldIDList){
									String strFieldID = getStrFieldID(wildcardFieldID);
									if(allTargetList.contains(strFieldID)){
										if(!fieldIDList.contains(wildcardFieldID))
											fieldIDList.add(wildcardFieldID);
										String metricCateValue = metricEncoder.decode(wildcardFieldID.getDimMetricValue()[dimMetricFieldIndex.length - 1] ).toString();
										if(metricValueList.indexOf(metricCateValue) == -1){
											metricValueList.add(metricCateValue);
										}
									}
								}
							}
						}
						else{
							// A concrete ID must match a target string exactly. Its metric value
							// is the raw last string of the row, not a decoded value.
							String strFieldID = getStrFieldID(fieldID);						
							if(allTargetList.contains(strFieldID)){
								if(!fieldIDList.contains(fieldID))
									fieldIDList.add(fieldID);
								if(metricValueList.indexOf(metricValue) == -1){
									metricValueList.add(metricValue);
								}
							}
							else
								invalidTargetSeries.add(seriesValues.get(i));
						}
					}
					else
						invalidTargetSeries.add(seriesValues.get(i));
				}
				else {
					if(fieldID != null && !fieldIDList.contains(fieldID))
						fieldIDList.add(fieldID);
				}
				
			}
		}

		return fieldIDList;
	}

	/**
	 * Joins the codes with '-', so codes [2, 0, 5] become "2-0-5", the form compared against the
	 * target names.
	 */
	private static String getStrFieldID(FieldID fieldID) {
		int[] dimMtricIdx = fieldID.getDimMetricValue();
		StringBuilder strFieldID = new StringBuilder("");
		for(int i = 0; i<dimMtricIdx.length-1; i++){
			strFieldID.append(Integer.toString(dimMtricIdx[i]));
			strFieldID.append("-");
		}
		strFieldID.append(Integer.toString(dimMtricIdx[dimMtricIdx.length - 1]));
		return strFieldID.toString();
		
	}

	/**
	 * Requires exactly one value per dimension or metric index. A variable whose storage is not
	 * String gets an empty StringVal in place of the row's text.
	 */
	private static FieldID getFieldID(VarList varList, List<String> dimMetricValue, int[] dimMetricFieldIndex) {
		if(dimMetricFieldIndex.length != dimMetricValue.size())
			return null;
		List<DataVal> dataVals = new ArrayList<DataVal>();		
		for(int i = 0; i < dimMetricFieldIndex.length; i++){
			Variable var = varList.getVar(dimMetricFieldIndex[i]);
			if(var.getStorage() != VariableStorage.String){
				dataVals.add(new StringVal(""));
			} else{
				dataVals.add(VarListHelper.toDataVal(dimMetricValue.get(i), var.getStorage()));
			}
		}
		return getFieldID2(varList, dataVals, dimMetricFieldIndex);
	}

	/**
	 * A value whose string form is empty keeps code -1. Any other value is encoded, and the
	 * encoded double is truncated to int. If any value encodes to missing, the whole row gives
	 * null.
	 */
	private static FieldID getFieldID2(VarList varList, List<DataVal> dimMetricValue, int[] dimMetricFieldIndex) {
		int[] ids = new int[dimMetricFieldIndex.length];
		for(int i = 0; i < dimMetricFieldIndex.length; i++){
			String valueStr = dimMetricValue.get(i).toString();
			double encoded = -1;
			if(valueStr.length() > 0)
			{
				Encoder encoder = varList.getVar(dimMetricFieldIndex[i]).getEncoder();
				encoded = encoder.encodeConst(dimMetricValue.get(i));				
				if (MissingValue.isMissing(encoded)) 
					return null;
			}
			ids[i] = (int) encoded;
		}

		return new FieldID(ids);
	}
	
}
