package com.qualara.ac.tsdp.base;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.qualara.ac.acbase.JsonParser;
import com.qualara.ac.acbase.ParamParser;
import com.qualara.ac.acbase.Tuple2;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.Variable;
import com.qualara.ac.tsdp.i18n.Messages;
import com.qualara.ac.tsdp.settings.SettingSource;
import com.qualara.analyticframework.api.parameters.ParamValue;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.parameters.values.ListParamValue;
import com.qualara.analyticframework.api.parameters.values.StringParamValue;
import com.qualara.analyticframework.api.parameters.values.StructParamValue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * TSDPParamParser is a helper class to parse input parameters.
 *
 */
@SuppressWarnings("unchecked")
public class TSDPParamParser extends ParamParser {

    public String copyright() {
        return "Copyright Example Corp. 2011";
    }

    /**
     * A log writer
     */
    private static Logger log = Logger.getLogger(TSDPParamParser.class);
	
    /**
     * Indicate if parse the parameters from parameters or container
     */
    protected boolean fromParams = true;
	
	/**
	 * A json parser
	 */
	protected JsonParser jsonParser;
	
	/**
	 * Constructor.
	 * 
	 * @param params input parameters
	 * @param jsonObject 
	 */
	public TSDPParamParser(Parameters params, JSONObject jsonObject) {
		// The base constructor must run first because settingSource is always read from the plain
		// parameters, even when values later come from the container.
		super(params);
		
		String tmpStr = super.getString("settingSource");
		// Enum.valueOf throws IllegalArgumentException for an unknown name and
		// NullPointerException when settingSource is missing, so construction fails rather than
		// picking a mode.
		SettingSource settingSource = SettingSource.valueOf(tmpStr);
		if (settingSource == SettingSource.PARAMETERS) {
		    fromParams = true;
		} else {
		    fromParams = false;
		}

		if (fromParams) {
		    if (log.isEnabledFor(Level.DEBUG)) {
		        log.debug("Parse settings from parameters");
		    }
		} else {
		    if (log.isEnabledFor(Level.DEBUG)) {
		        log.debug("Parse settings from container");
		    }
		}
		
		if (fromParams) {
			// In parameter mode the JSON parser wraps an empty object, so jsonParser is never null
			// after construction.
			jsonParser = new JsonParser(new JSONObject());
		} else {
            // Container mode requires a container object; a null one fails with NULL_CONTAINER.
            if (jsonObject != null)
                jsonParser = new JsonParser(jsonObject);
            else
                throw new ACException(Messages.NULL_CONTAINER);
		}
	}

	/**
	 * Indicate if parse the parameters from parameters or container
	 * 
	 * @return true is the parameters is from parameters, otherwise is from container.
	 */
	public boolean isFromParams() {
	    return fromParams;
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see com.qualara.ac.acbase.ParamParser#hasParam(java.lang.String)
	 */
	public boolean hasParam(String name) {
		if (fromParams) {
		    return super.hasParam(name);
		} else {
		    // In container mode only the container's keys count, so the typed getters fall back to
		    // the parameters when a key is absent there.
		    return jsonParser.hasElement(name);
		}
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see com.qualara.ac.acbase.ParamParser#getBool(java.lang.String)
	 */
	public Boolean getBool(String name) {
		Boolean result = null;
		
        if (fromParams) {
            result = super.getBool(name);
        } else {
        	// The container value wins over a parameter of the same name; the parameters act only
        	// as defaults. The other typed getters follow the same rule.
        	if (hasParam(name))
        		result = jsonParser.getBool(name);
        	else 
                result = super.getBool(name);
        }
        
		return result;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.qualara.ac.acbase.ParamParser#getInt(java.lang.String)
	 */
	public Integer getInt(String name) {
		Integer result = null;
		
        if (fromParams) {
            result = super.getInt(name);
        } else {
    		if (hasParam(name))
    			result = jsonParser.getInt(name);
    		else
                result = super.getInt(name);
        }
        
		return result;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.qualara.ac.acbase.ParamParser#getLong(java.lang.String)
	 */
	public Long getLong(String name) {
		Long result = null;
		
        if (fromParams) {
            result = super.getLong(name);
        } else {
        	if (hasParam(name))
        		result = jsonParser.getLong(name);
        	else
                result = super.getLong(name);
        }
        
		return result;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.qualara.ac.acbase.ParamParser#getDouble(java.lang.String)
	 */
	public Double getDouble(String name) {
		Double result = null;
		if (fromParams) {
		    result = super.getDouble(name);
		} else {
			if (hasParam(name)) {
			    result = jsonParser.getDouble(name);
			} else {
			    result = super.getDouble(name);
			}
		}
        
		return result;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.qualara.ac.acbase.ParamParser#getString(java.lang.String)
	 */
	public String getString(String name) {
		String result = null;
		if (fromParams) {
		    result = super.getString(name);
		} else {
    		if (hasParam(name)) {
    		    result = jsonParser.getString(name);
    		} else {
    		    result = super.getString(name);
    		}
		}
        
		return result;
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see com.qualara.ac.acbase.ParamParser#getStringList(java.lang.String)
	 */
	public List<String> getStringList(String name) {
		List<String> result = null;
		
        if (fromParams) {
            result = super.getStringList(name);
        } else {
            if (hasParam(name)) {
                result = jsonParser.getStringList(name);
            } else {
                result = super.getStringList(name);
            }
        }
        
		return result;
	}

    /*
     * (non-Javadoc)
     * 
     * @see com.qualara.ac.acbase.ParamParser#getIntList(java.lang.String)
     */
    public List<Integer> getIntList(String name) {
        List<Integer> result = null;
        
        if (fromParams) {
        	result = super.getIntList(name);
        } else {
        	if (hasParam(name))
	            result = jsonParser.getIntList(name);
        	else 
                result = super.getIntList(name);
        }
        
        return result;
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see com.qualara.ac.acbase.ParamParser#getDoubleList(java.lang.String)
     */
    public List<Double> getDoubleList(String name) {
        List<Double> result = null;
        if (fromParams) {
        	result = super.getDoubleList(name);
        } else {
        	if (hasParam(name))
	            result = jsonParser.getDoubleList(name);
        	else 
                result = super.getDoubleList(name);
        }
        
        return result;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.qualara.ac.acbase.ParamParser#getStringListList(java.lang.String)
     */
    public List<List<String>> getStringListList(String name) {
        List<List<String>> result = null;
        if (fromParams) {
            result = super.getStringListList(name);
        } else {
            // not supported from container
        	result = null;
        }
        
        return result;
    }

	/**
	 * Parse the tuple parameter, which is a list of string name and string value pairs.
	 * 
	 * @param name parameter name
	 * @param validKeyBounds a string set which indicate the value range of the key, can be null if you want as long as every key is not null.
	 * @param validValueBounds a string set which indicate the value range of the value, can be null if you want as long as every value is not null.
	 * @return a list of string name and string value pairs.
	 */
	public List<Tuple2<String, String>> parseTupleParameter(String name, Set<String> validKeyBounds, Set<String> validValueBounds) {
	    List<Tuple2<String, String>> result = new ArrayList<Tuple2<String, String>>();
	    
        if (fromParams) {
            Parameter param = params.getParameter(name);
            result = parseTupleParameter(param, validKeyBounds, validValueBounds);
        } else {
            if (hasParam(name)) {
            	JSONObject jsonObject = jsonParser.getJsonObject(name);
                result = parseTupleParameter(jsonObject, name, validKeyBounds, validValueBounds);
            } else {
                Parameter param = params.getParameter(name);
                result = parseTupleParameter(param, validKeyBounds, validValueBounds);
            }
        }
        
		return result;
	}

    /**
     * Parse the tuple parameter, which is a list of string name and string value pairs.
     * 
     * @param jsonObject
     * @param paramName
     * @param validKeyBounds a string set which indicate the value range of the key, can be null if you want as long as every key is not null.
     * @param validValueBounds a string set which indicate the value range of the value, can be null if you want as long as every value is not null.
     * @return a list of string name and string value pairs.
     */
	protected List<Tuple2<String, String>> parseTupleParameter(JSONObject jsonObject, String paramName, Set<String> validKeyBounds, Set<String> validValueBounds) {
		List<Tuple2<String, String>> result = new ArrayList<Tuple2<String, String>>();
		
		if (jsonObject != null) {
			Set<Map.Entry<Object, Object>> set = jsonObject.entrySet();
			for (Map.Entry<Object, Object> entry: set) {
				// Keys and values are converted with toString, so a non-string JSON value is
				// checked and returned as its text form.
				String name = entry.getKey().toString();
				String value = entry.getValue().toString();
				
                // Keys and values are checked before the pair is added; the first invalid one
                // throws and no partial list is returned.
                ensureValidString(name, paramName, validKeyBounds);
                ensureValidString(value, paramName, validValueBounds);
                result.add(new Tuple2<String, String>(name, value));
			}
		}
		return result;
	}
	
    /**
     * Parse the tuple parameter, which is a list of string name and string value pairs.
     * 
     * @param param
     * @param validKeyBounds a string set which indicate the value range of the key, can be null if you want as long as every key is not null.
     * @param validValueBounds a string set which indicate the value range of the value, can be null if you want as long as every value is not null.
     * @return a list of string name and string value pairs.
     */
	protected List<Tuple2<String, String>> parseTupleParameter(Parameter param, Set<String> validKeyBounds, Set<String> validValueBounds) {
		List<Tuple2<String, String>> result = new ArrayList<Tuple2<String, String>>();
		
        if (param != null) {
            String paramName = param.getName();
            ParamValue paramVal = param.getValue();
            
            // A missing value or one that is not a struct gives an empty list, not an error.
            if (paramVal != null && paramVal instanceof StructParamValue) { // struct
                for (Parameter subParam : ((StructParamValue) paramVal)) {
                    String name = subParam.getName();
                    String value = null;
                    // Each struct member is expected to hold a string value; a member with no
                    // value gives a null tuple value.
                    if (subParam.getValue() != null)
                        value = ((StringParamValue) subParam.getValue()).getValue();

                    ensureValidString(name, paramName, validKeyBounds);
                    ensureValidString(value, paramName, validValueBounds);
                    result.add(new Tuple2<String, String>(name, value));
                }
            }
        }
		
		return result;
	}

	/**
	 * Ensure the string is valid.
	 * 
	 * @param name
	 * @param paramName
	 * @param validStrSet
	 */
	protected void ensureValidString(String name, String paramName, Set<String> validStrSet) {
	    // A null set disables the check. Otherwise the string must be a member, so a null string
	    // is rejected unless the set holds null.
	    if (validStrSet != null && !validStrSet.contains(name)) {
	        throw new ACException(Messages.INVALID_PARAMETER, name, paramName);
	    }
	}

	
	/**
	 * Parse list of filter data.
	 * <br/>
	 * The format of filter data is like below:
	 * <pre style="background-color: rgb(255, 255, 225);">
	 *   "[
     *       [ 
     *         { "metrics"         : [ "M009MULTI" , "M003QTY" , "M001NUM" ] }
     *         { "dimension"       : "D040" }
     *         { "excludeMetrics"  : [  "M009MULTI" ] }
     *         { "values"          : [ "D12" ] }
     *       ]
     *   ]"
     * </pre>
	 * 
	 * @param varList variable list
	 * @param name parameter name
	 * @return list of filter data
	 */
	public List<SeriesFilterData> parseFilterDataList(VarList varList, String name) {
		List<SeriesFilterData> result = new ArrayList<SeriesFilterData>();
		
        if (fromParams) {
            Parameter param = params.getParameter(name);
            result = parseFilterDataList(varList, param);
        } else {
            if (hasParam(name)) {
            	JSONArray arr = jsonParser.getJsonArray(name);
                result = parseFilterDataList(varList, arr);
            } else {
                Parameter param = params.getParameter(name);
                result = parseFilterDataList(varList, param);
            }
        }

		return result;
	}

	protected List<SeriesFilterData> parseFilterDataList(VarList varList, JSONArray jsonArr) {
		List<SeriesFilterData> result = new ArrayList<SeriesFilterData>();
		
		if (jsonArr != null) {
			for (Object ele : jsonArr) {
				// Elements that are not arrays are skipped without error.
				if (ele != null && ele instanceof JSONArray) {
					SeriesFilterData data = parseSeriesFilterData(varList, (JSONArray) ele);
					if (data != null)
						result.add(data);
				}
			}
		}
		
		return result;
	}
	
	protected SeriesFilterData parseSeriesFilterData(VarList varList, JSONArray jsonArr) {
		SeriesFilterData result = null;

		if (jsonArr != null) {
			result = new SeriesFilterData();
			
			// Every object in the inner array is read for both metrics and dimension, so one
			// filter entry can gather several dimensions and metric groups.
			for (Object ele : jsonArr) {
				if (ele != null && ele instanceof JSONObject) {
					JsonParser parser = new JsonParser((JSONObject) ele);

					// The per-element parser is passed here, not the jsonParser field.
					List<String> metricsList = parserMetricList(null,  parser, false);
					result.addMetrics(metricsList);

					String dimName = parser.getString("dimension");
					List<String> dimValuesList = parserDimValList(null, parser, dimName, varList, false);
					
					result.addDimension(dimName, dimValuesList);
				}
			}
		}
		
		return result;
	}
	
	protected List<SeriesFilterData> parseFilterDataList(VarList varList, Parameter param) {
		List<SeriesFilterData> result = new ArrayList<SeriesFilterData>();
		
		if (param != null && param.getValue() != null && param.getValue() instanceof ListParamValue) { // list
			ListParamValue listVal = (ListParamValue) param.getValue();
			
			for (ParamValue subVal : listVal) {
				SeriesFilterData data = parseSeriesFilterData(varList, subVal);
				if (data != null)
					result.add(data);
			}
		}
		
		return result;
	}
	
	protected SeriesFilterData parseSeriesFilterData(VarList varList, ParamValue paramVal) {
		SeriesFilterData result = null;
		
		if (paramVal != null && paramVal instanceof ListParamValue) { // list
			result = new SeriesFilterData();
			ListParamValue listVal = (ListParamValue) paramVal;

			for (ParamValue subVal : listVal) {
				if (subVal != null && subVal instanceof StructParamValue) { // struct
					StructParamValue structVal = (StructParamValue) subVal;
					// Each struct is read through a base ParamParser, which does not consult
					// settingSource or the container.
					ParamParser parser = ParamParser.getParser(new Parameters(structVal));
					List<String> metricsList = parserMetricList(parser, null, true);
					result.addMetrics(metricsList);

					String dimName = parser.getString("dimension");
					List<String> dimValuesList = parserDimValList(parser, null, dimName, varList, true);
					
					result.addDimension(dimName, dimValuesList);
				}
			}
		}
		
		return result;
	}

	/**
	 * A helper function to get the metricList then to check that the excludeMetrics are all 
	 * known metric names, remove them, and ensure not all metrics are excluded.
	 * 
	 * @param parser
	 * @param jsonParser
	 * @param isParamParser
	 * @return 
	 */
	private List<String> parserMetricList(ParamParser parser, JsonParser jsonParser, boolean isParamParser) {
		List<String> metricList = null;
		List<String> excludeMetricList = null;
		


		// The known metric names come from this parser's own getters, so from the container first
		// and then the parameters, not from the filter element.
		List<String> metricNamesList = getStringList("metricFieldList");
		
		if (isParamParser) {
			metricList = parser.getStringList("metrics");
			excludeMetricList = parser.getStringList("excludeMetrics");
		} else {
			metricList = jsonParser.getStringList("metrics");
			excludeMetricList =jsonParser.getStringList("excludeMetrics");
		}

		if(excludeMetricList != null) {
			
			for (String exMetric : excludeMetricList) {
				// Every excluded metric must be a known metric name, even when the explicit
				// metrics list does not contain it.
				if (!(metricNamesList.contains(exMetric))) {
					throw new ACException(Messages.INVALID_PARAMETER, exMetric, "seriesFilterList");
				}
				
			}
			
			// With an explicit metrics list the excludes are removed from it. Otherwise the result
			// is all known metrics minus the excludes. For example, known [A, B, C], no metrics
			// and excludeMetrics [B] give [A, C]; metrics [A, B] with the same exclude give [A].
			if (metricList != null) {
				for (String exMetric : excludeMetricList) {
					if (metricList.contains(exMetric)) {
						// List.remove(Object) drops only the first occurrence, so a metric listed
						// twice keeps one copy.
						metricList.remove(exMetric);
					}
				}
			} else {
				for (String exMetric : excludeMetricList) {
					if (metricNamesList.contains(exMetric)) {
						metricNamesList.remove(exMetric);
					}
				}
				
				
				metricList = new ArrayList<String>();
				for (String metrics : metricNamesList) {
					metricList.add(metrics);
				}
			}
			// This check runs only when excludes were given; without them the metrics list is
			// returned as read, possibly null.
			if (metricList.size() == 0 ) 
				throw new ACException(Messages.EXCLUDE_ALL_METRIC_VALUES);
		}
		return metricList;
	}
	
	/**
	 * A helper function to get the dimValList then to check all 
	 * excludeVar exist in the dimValues then remove the excludeVar from 
	 * dimValList, if all dimension values are excluded then throw exception.
	 * 
	 * @param parser
	 * @param jsonParser
	 * @param dimName
	 * @param varList
	 * @param isParamParser
	 * @return 
	 */
	private List<String> parserDimValList(ParamParser parser, JsonParser jsonParser, String dimName, VarList varList, boolean isParamParser) {
		List<String> dimValList = null;
		List<String> excludeVarList = null;

		List<String> dimNamesList = getStringList("dimFieldList");
		
		// With no dimension name nothing is validated and null is returned.
		if (dimName != null) {
			// The dimension must be listed in dimFieldList.
			if (!(dimNamesList.contains(dimName))) {
				throw new ACException(Messages.INVALID_PARAMETER, dimName, "seriesFilterList");
			}
			
			if (isParamParser) {
				dimValList = parser.getStringList("values");
				excludeVarList = parser.getStringList("excludes");
				
			} else {
				dimValList = jsonParser.getStringList("values");
				excludeVarList = jsonParser.getStringList("excludes");
			}
			
 	        Variable dimVar = varList.getVar(dimName);
 	        
            // The valid values are the decoded category labels of the dimension variable, taken by
            // category index from 0 up to catNum - 1.
            int catNum = dimVar.getEncoder().getNumOfCategories();
            List<String> dimValues = new ArrayList<String>();
            for (int i = 0; i < catNum; i++) {
                dimValues.add(dimVar.getEncoder().decode(i).toString());
            }
            
            if(excludeVarList != null) {
				
				for (String exVar : excludeVarList) {
					// Each exclude must be a real category label of the dimension, whether or not
					// it appears in the values list.
					if (!(dimValues.contains(exVar))) {
						throw new ACException(Messages.INVALID_DIM_VALUE, exVar, dimName);
					}
				}
				
            	// Without a values list the result is all categories minus the excludes. For
            	// example, categories [D1, D2, D3] and excludes [D2] give [D1, D3].
            	if (dimValList == null) {
    				for (String exVar : excludeVarList) {
    					if (dimValues.contains(exVar)) {
    						dimValues.remove(exVar);
    					}
    				}
    				dimValList = new ArrayList<String>();
    				for (String dimVal : dimValues) {
    					dimValList.add(dimVal);
    				}
    			} else {
    				for (String exVar : excludeVarList) {
    					if (dimValList.contains(exVar)) {
    						// Only the first occurrence of each excluded value is removed from an
    						// explicit values list.
    						dimValList.remove(exVar);
    					}
    				}
    			}
            } 
            // A dimension left with no values after exclusion fails with EXCLUDE_ALL_DIM_VALUES,
            // naming the dimension.
            if (dimValList != null && dimValList.size() == 0) 
            	throw new ACException(Messages.EXCLUDE_ALL_DIM_VALUES, dimName);
		}

		return dimValList;
	}
}
