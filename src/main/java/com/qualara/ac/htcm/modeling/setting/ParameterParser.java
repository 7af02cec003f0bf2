/*
 * Fills a Setting from two JSON streams and the component parameters. The first stream gives the
 * encoding flag, metric field and dimension fields, and the second is loaded into a Hierarchy. The
 * targetPredictor list and the remaining options come from Parameters, under ParameterName keys
 * and in the shapes SupportedParameter declares. Both streams must be non-null, and parse does not
 * close them.
 */
package com.qualara.ac.htcm.modeling.setting;

import com.qualara.ac.acbase.parameter.ParamParser;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.actimeseries.meta.TSDPOutput;
import com.qualara.ac.htcm.hierarchy.Hierarchy;
import com.qualara.ac.htcm.i18n.Messages;
import com.qualara.analyticframework.api.parameters.ParamValue;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.parameters.values.ListParamValue;
import com.qualara.analyticframework.api.parameters.values.StringParamValue;
import com.qualara.analyticframework.api.parameters.values.StructParamValue;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectParamValue;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * This class is responsible to parse the component parameters passed to the component
 */
public class ParameterParser {
	
	public String copyright() {
		return "Copyright Acme Analytics 2011";
	}
	
	/**
	 * Logger for logging
	 */
	private static final Logger log = Logger.getLogger(ParameterParser.class);
	
	
	/**
	 * Parse the parameters
	 * 
	 * @param setting Setting object
	 * @param parameters Parameters object
	 */
	public void parse(Setting setting, Parameters parameters, VarList varList, InputStream tsdpOutputJson, InputStream hierarchyInfoJson) {
		if (log.isEnabledFor(Level.INFO)) {
			log.info("+");
		}
		
		// Get the parameter parser
		ParamParser parser = ParamParser.getParser(parameters);
		
		// The streams are checked before any parameter, so a missing stream fails with
		// INVALID_INPUT_CONTAINER even when targetPredictor is also absent.
		if(tsdpOutputJson != null && hierarchyInfoJson != null) {
			// Set TSDP output information to Setting
			TSDPOutput tsdpOutputParser = new TSDPOutput(tsdpOutputJson, false);
			
			boolean isDataEncoded = tsdpOutputParser.getEncodeFlag();
			setting.setDataEncoded(isDataEncoded);
			
			// Set metric field name to Setting
			String metricField = tsdpOutputParser.getMetricField();
			setting.setMetricFieldName(metricField);
			
			List<String> dimFields = tsdpOutputParser.getDimFields();
			setting.setDimensionFieldNameList(dimFields);
			
			Hierarchy hierarchy = new Hierarchy();
			hierarchy.fromJSON(hierarchyInfoJson);
			setting.setHierarchy(hierarchy);
		}
		else {
			throw new ACException(Messages.INVALID_INPUT_CONTAINER);
		}
		
		// targetPredictor is required; a null parameter, a null value or an unfilled
		// ExpectParamValue all end in MISSING_SETTING.
		Parameter fieldSettingParam = parameters.getParameter(ParameterName.targetPredictor);

		if (isMissingParameter(fieldSettingParam)) {
			throw new ACException(Messages.MISSING_SETTING, ParameterName.targetPredictor);
		}

		List<TargetPredictorMetric> targetPredictorMetricList = new ArrayList<TargetPredictorMetric>();
		
		// The casts rely on the shape SupportedParameter declares, a list of structs; a value of
		// another type throws ClassCastException here.
		ListParamValue fieldSettingParamValue = (ListParamValue)fieldSettingParam.getValue();
		
		for (ParamValue v : fieldSettingParamValue) {
			StructParamValue paramValue = (StructParamValue) v;
			List<String> targetList = parseMetricList(paramValue, ParameterName.TARGET_LIST);
			List<String> predictorCandidateList = parseMetricList(paramValue, ParameterName.PREDICTOR_CANDIDATE_LIST);
			
			// One TargetPredictorMetric is added per struct, in parameter order; an empty
			// targetPredictor list leaves an empty, non-null list in Setting.
			targetPredictorMetricList.add(new TargetPredictorMetric(targetList, predictorCandidateList));
			if (log.isEnabledFor(Level.INFO)) {
				log.info(targetList);
			}
			if (log.isEnabledFor(Level.INFO)) {
				log.info(predictorCandidateList);
			}
		}
		
		setting.setTargetPredictorMetricList(targetPredictorMetricList);
		
		// Retrieve respective frontier parameter settings
		setting.setLearnFrontier(parser.getBool(ParameterName.LEARN_FRONTIER));
		// The remaining keys are read through ParamParser and overwrite Setting's field defaults,
		// such as epsilon -1.0; Setting converts the list values to arrays.
		setting.setFrontier(parser.getStringList(ParameterName.FRONTIER));
		setting.setToSegment(parser.getBooleanList(ParameterName.TO_SEGMENT));
		setting.setToAggregate(parser.getBooleanList(ParameterName.TO_AGGREGATE));
		setting.setLeafLevel(parser.getStringList(ParameterName.LEAF_LEVEL));
		
		setting.setEpsilon(parser.getDouble(ParameterName.EPSILON));
		setting.setConfidenceLevel(parser.getDouble(ParameterName.CONFIDENCE_LEVEL));
		setting.setExportCovarianceMatrix(parser.getBool(ParameterName.EXPORT_COVARIANCE_MATRIX));
		setting.setModelsPerJob(parser.getInt(ParameterName.MODELS_PER_JOB));
		

		if (log.isEnabledFor(Level.DEBUG)) {
			log.debug("-");
		}
	}
	
	/**
	 * Convenience method.. Required to check if a component parameter has been set
	 * 
	 * @param p
	 * @return
	 */
	private static boolean isMissingParameter(Parameter p) {
		// A value that is still an ExpectParamValue counts as not set, the same as a null
		// parameter or a null value.
		boolean ret = false;
		if (p == null) {
			ret = true;
		} else {
			ParamValue pv = p.getValue();
			if (pv == null || pv instanceof ExpectParamValue) {
				ret = true;
			}
		}
		return ret;
	}
	
	/**
	 * Parse metric list parameter
	 * 
	 * @param structParamVal StructParamValue
	 * @param parameterName Name of parameter
	 * @return list of field names
	 */
	private List<String> parseMetricList(StructParamValue structParamVal, String parameterName) {
		
		List<String> stringFieldList = new ArrayList<String>();
		
		// Each absent level returns an empty list, never null; for example, a struct without the
		// optional predictorCandidateList gives an empty candidate list.
		if (structParamVal == null) {
			return stringFieldList;
		}
		
		Parameter param = structParamVal.get(parameterName);
		if (param == null) {
			return stringFieldList;
		}
		
		ParamValue paramValue = param.getValue();
		if (paramValue == null) {
			return stringFieldList;
		}
		
		ListParamValue listParamVal = (ListParamValue) paramValue;

		// Every element must be a StringParamValue. Null strings are skipped and duplicates are
		// kept, so ["a", null, "b"] yields [a, b].
		for (ParamValue paramVal : listParamVal) {
			String varName = ((StringParamValue) paramVal).getValue();
			if (varName != null) {
				stringFieldList.add(varName);
			}
		}
		return stringFieldList;
	}
}
