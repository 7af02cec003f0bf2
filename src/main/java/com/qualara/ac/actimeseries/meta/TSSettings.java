/*
 * Turns time-series parameters into field positions in a VarList: the dimension fields, an
 * optional metric field, and the list-typed values field with its element count. It also builds a
 * list of per-series filter maps and then checks the result. parseAndValidateParams must run
 * before any getter; it clears earlier state and must resolve the dimension and metric indexes
 * before filters are parsed, because filter fields are mapped onto those positions.
 * getDefaultFilter and the index getters are what SeriesRecordIterator reads when it splits raw
 * records into series.
 */
package com.qualara.ac.actimeseries.meta;

import com.qualara.ac.acbase.parameter.ParamParser;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.VarListHelper;
import com.qualara.ac.acmetadata.Variable;
import com.qualara.ac.acmetadata.encoder.ListEncoder;
import com.qualara.analyticframework.api.parameters.ParamValue;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.parameters.values.ListParamValue;
import com.qualara.analyticframework.api.parameters.values.StructParamValue;
import com.qualara.datamodel.DataModel;
import com.qualara.datarecord.DataVal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * TS Settings to store basic info that needed during creating.
 *
 */
public class TSSettings {
	/**the parameter parser*/
	protected ParamParser parser;
	
	/**Var list of dataset*/
	protected VarList varList;
	/**the indexes of dimension fields*/
	protected List<Integer> dimFieldIndexList;
	/**the index of metric field*/
	protected int metricFieldIndex;
	/**the index of values field*/
	protected int valuesFieldIndex;
	
	/**filter for select,the first level is dimenstion id,second level is value set.*/
	protected List<Map<Integer,Set<DataVal>>> filterDataList ;
	/**the values count*/
	protected int valuesLength = 0;
	
	/**
	 * parse and validate parameters.
	 * @param params
	 * @param dataModel
	 */
	public void parseAndValidateParams(Parameters params,DataModel dataModel){
		// Builds the VarList from the data model and the parameters, then uses the VarList
		// overload.
		VarList varList = VarListHelper.createVarList(dataModel, params);
		parseAndValidateParams(params, varList);
	}
	
	/**
	 * parse and validate parameters.
	 * @param params
	 * @param varList
	 */
	public void parseAndValidateParams(Parameters params,VarList varList){
		// Resetting first makes a repeated parse start clean; -1 marks a field as not set, which
		// validateParameters checks.
		resetAllSettings();
		this.varList = varList;
		parser = ParamParser.getParser(params);
		// Blank names are skipped, but a name missing from the VarList throws
		// METADATA_VAR_IS_MISSING through getFieldIndex.
		List<String> dimFieldNameList = parser.getStringList("dimFieldList");
		for(String name:dimFieldNameList){
			if(isValidString(name)){
				dimFieldIndexList.add(getFieldIndex(name, varList));
			}
		}
		String fieldName = parser.getString("metricField");
		if(isValidString(fieldName)){
			metricFieldIndex = getFieldIndex(fieldName, varList);
		}
		fieldName = parser.getString("valuesField");
		if(isValidString(fieldName)){
			valuesFieldIndex = getFieldIndex(fieldName, varList);
			// The values field must be a list variable, and valuesLength is its encoder's element
			// count; any other kind throws SETTINGS_INVALID_VALUES_FORMAT.
			Variable valuesVar = varList.getVar(valuesFieldIndex);
			if(valuesVar.isList()){
				ListEncoder listEncoder = (ListEncoder)valuesVar.getEncoder();
				valuesLength = listEncoder.getElementCount();
			}else{
				throw new ACException(ACMessages.SETTINGS_INVALID_VALUES_FORMAT);
			}
		}
		// Must come after the index parsing above, since parserFilterData compares filter fields
		// against dimFieldIndexList and metricFieldIndex.
		parseFilterDataList(params);
		validateParameters();
	}
	
	public ParamParser getParser() {
		return parser;
	}

	public List<Integer> getDimFieldIndexList() {
		return dimFieldIndexList;
	}

	public int getNumOfDims() {
		return dimFieldIndexList.size();
	}

	public int getMetricFieldIndex() {
		return metricFieldIndex;
	}

	public int getValuesFieldIndex() {
		return valuesFieldIndex;
	}


	public VarList getVarList() {
		return varList;
	}
	
	/**
	 * get default series filter
	 * @return
	 */
	public SeriesFilter getDefaultFilter(){
		// Returns null when no filter groups were parsed, and SeriesRecordIterator then accepts
		// every series.
		SeriesFilter result = null;
		if(filterDataList!=null && !filterDataList.isEmpty()){
			result = new DefaultSeriesFilter(filterDataList);
		}
		return result;
	}

	public int getValuesLength() {
		return valuesLength;
	}
	
	public List<Map<Integer, Set<DataVal>>> getFilterDataList() {
		return filterDataList;
	}

	public void setFilterDataList(List<Map<Integer, Set<DataVal>>> filterDataList) {
		this.filterDataList = filterDataList;
	}

	/**
	 * validate parameters setting
	 */
	protected void validateParameters(){
		// At least one dimension or a metric is needed to form a series ID, and a values field is
		// always needed.
		if(dimFieldIndexList.size()==0&&metricFieldIndex<0){
			throw new ACException(ACMessages.SETTINGS_INVALID_DIM_METRIC_FIELD);
		}
		if (valuesFieldIndex < 0) {
			throw new ACException(ACMessages.SETTINGS_INVALID_VALUES_FIELD);
		}
	}
	
	/**
	 * Reset all settings before parsing.
	 */
	protected void resetAllSettings(){
		dimFieldIndexList = new ArrayList<Integer>();
		metricFieldIndex=-1;
		valuesFieldIndex=-1;
		filterDataList = new ArrayList<Map<Integer,Set<DataVal>>>();
	}
	
	/**
	 * parser parameter for filter data
	 * @param params
	 */
	protected void parseFilterDataList(Parameters params){
		// Each entry of seriesFilterList that is a Parameter with a value becomes one map; a null
		// or other entry is skipped.
		Parameter param = params.getParameter("seriesFilterList");
		if(param == null || param.getValue()==null || !(param.getValue()instanceof ListParamValue))
			return ;
		ListParamValue listValues = (ListParamValue)param.getValue();
		for(ParamValue val2:listValues){
			if (val2==null || !(val2 instanceof Parameter)|| ((Parameter) val2).getValue()==null)
				continue;
			Map<Integer,Set<DataVal>> result = parserFilterData(((Parameter) val2).getValue());
			filterDataList.add(result);
		}
	}

	/**
	 * parser parameter for filter data
	 * @param filterParam
	 * @return
	 */
	protected Map<Integer,Set<DataVal>> parserFilterData(ParamValue filterParam){
		// Keys are positions within a series ID rather than VarList indexes: a dimension keeps its
		// place in dimFieldIndexList and the metric comes after the last dimension. With
		// dimensions at VarList indexes [4, 7] and the metric at 2, field 7 maps to key 1 and
		// field 2 maps to key 2.
		Map<Integer,Set<DataVal>> result = new HashMap<Integer, Set<DataVal>>();
		if(filterParam instanceof ListParamValue){
			ListParamValue list = (ListParamValue)filterParam;
			for(ParamValue value:list){
				if (value instanceof StructParamValue){
					StructParamValue struct = (StructParamValue)value;
					ParamParser structParser = ParamParser.getParser(new Parameters(struct));
					Integer index = -1;
					String field = structParser.getString("field");
					index = getFieldIndex(field,varList);
					int dimIndex = -1;
					// The metric is checked before the dimensions, and the Integer is unboxed, so
					// the comparison is numeric.
					if(index == metricFieldIndex){
						if(dimFieldIndexList==null){
							dimIndex = 0;
						}else{
							dimIndex = dimFieldIndexList.size();
						}
					}else if(dimFieldIndexList!=null && dimFieldIndexList.contains(index)){
						dimIndex = dimFieldIndexList.indexOf(index);
					}else {
						// A filter field that is neither a dimension nor the metric fails the
						// whole parse.
						throw new ACException(ACMessages.SETTINGS_ERROR);
					}
					Set<DataVal> filterValues = new HashSet<DataVal>();
					List<String> svalues =  structParser.getStringList("values");	
					if(dimIndex>=0 && svalues!=null && !svalues.isEmpty()){
						for(String sv:svalues){
							if(isValidString(sv)){
								// Each text value is converted with the storage type of its
								// variable, so it can be compared with record field values.
								filterValues.add(VarListHelper.toDataVal(sv,varList.getVar(index).getStorage()));
							}
						}
					}
					// Structs that name the same field merge their values into one set; a field
					// with no usable values adds no key.
					if(dimIndex>=0 && !filterValues.isEmpty()){
						Set<DataVal> set = result.get(dimIndex);
						if (set!=null) {
							set.addAll(filterValues);
						}else {
							result.put(dimIndex, filterValues);
						}
					}
				}
			}
		}
		return result;
	}
	
	/**
	 * get the index of field
	 * @param fieldName
	 * @param varList
	 * @return
	 */
	protected Integer getFieldIndex(String fieldName,VarList varList){
		int index = varList.indexOf(fieldName);
		if(index<0){
			throw new ACException(ACMessages.METADATA_VAR_IS_MISSING,fieldName);
		}
		return index;
	}
	
	/**
	 * check the string is whether valid.
	 * @param name
	 * @return
	 */
	protected boolean isValidString(String name){
		if(name==null || name.isEmpty() || name==""){
			return false;
		}
		return true;
	}
	
	/**
	 * check the ID whether valid.
	 * @param id
	 * @return
	 */
	protected boolean isValidSeriesID(SeriesID id){
		boolean isValid = true;
		// An ID is invalid when it has neither dimensions nor a metric, or when any dimension
		// value is null; a null metric alone is allowed.
		if(id.getDimValueList()==null&&id.getMetricValue()==null){
			isValid = false;
		}else if (id.getDimValueList()!=null) {
			for (DataVal val:id.getDimValueList()) {
				if (val==null) {
					isValid = false;
				}
			}
		}
		return isValid;
	}	
}
