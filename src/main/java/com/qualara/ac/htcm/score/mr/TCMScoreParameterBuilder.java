/*
 * Assembles a MutableParameters set for the scoring job. It can copy a given set, start from an
 * empty one, or rebuild a set so that its fieldSetting entry comes from a target list. The
 * fieldSetting value is nested: a struct holding fieldType (INCLUDED_TARGET_LIST or
 * EXCLUDED_TARGET_LIST) and fieldNameList, which is itself a struct whose seriesIDList is a list
 * of string lists. That is the shape ParameterParser.parse reads back into a Setting. The
 * make…Param methods only return standalone Parameter objects and never touch the held set, so
 * callers combine them with the result of getParameters themselves.
 */
package com.qualara.ac.htcm.score.mr;

import com.qualara.ac.acbase.parameter.MutableParameters;
import com.qualara.ac.htcm.score.setting.ParameterName;
import com.qualara.ac.htcm.score.setting.Setting;
import com.qualara.analyticframework.api.parameters.ParamValue;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.parameters.values.BoolParamValue;
import com.qualara.analyticframework.api.parameters.values.IntParamValue;
import com.qualara.analyticframework.api.parameters.values.ListParamValue;
import com.qualara.analyticframework.api.parameters.values.RealParamValue;
import com.qualara.analyticframework.api.parameters.values.StringParamValue;
import com.qualara.analyticframework.api.parameters.values.StructParamValue;

import java.util.ArrayList;
import java.util.List;

/**
 * This class is to build the TCM score parameters with the given
 * parameters. <br>
 * This is work for map/reduce.<br>
 */
public class TCMScoreParameterBuilder {
	/**
	 * Set once by whichever constructor ran; getParameters hands out this same object, so edits
	 * made through it by callers show up here too.
	 */
	private MutableParameters TCMScoreParameters = null;

	public String copyright() {
		return "Copyright Example Corp. 2011";
	}

	/**
	 * @param parameters
	 *            the parameters to be copied
	 */
	public TCMScoreParameterBuilder(Parameters parameters) {
		this.TCMScoreParameters = new MutableParameters(parameters);
	}

	/**
	 * Default constructor
	 */
	public TCMScoreParameterBuilder() {
		// A zero-length array gives an empty but non-null set, so getParameters never returns null
		// for any constructor.
		this.TCMScoreParameters = new MutableParameters(new Parameter[0]);
	}
	
	/**
	 * @param settings
	 *            not used
	 * @param parameters
	 *            the parameters to be copied, except fieldSetting
	 * @param targetList
	 *            the series IDs of the targets
	 * @param isExcluded
	 *            whether the target list is an excluded list
	 */
	public TCMScoreParameterBuilder(Setting settings,
			Parameters parameters,List<List<String>> targetList,
			boolean isExcluded) {
		// The new fieldSetting goes first, followed by every incoming parameter not named
		// fieldSetting, so the result holds exactly one fieldSetting even when the input already
		// had one or more.
		List<Parameter> paramList = new ArrayList<Parameter>();
		// add fieldSetting structure parameter
		paramList.add(makeFieldSettingsParam(targetList,isExcluded));
		// add other parameters
		for (Parameter param : parameters) {
			// The constant is on the left, so a parameter with a null name compares false and is
			// kept instead of throwing.
			if (!ParameterName.FIELD_SETTING.equals(param.getName())) {
				paramList.add(param);
			}
		}
		// create a new MutableParameters
		this.TCMScoreParameters = new MutableParameters(paramList);
	}
	
	/**
	 * Builds fieldSetting { fieldType, fieldNameList { seriesIDList } }. For example, targetList
	 * [[a,b],[c]] with isExcluded false gives seriesIDList [[a,b],[c]] of StringParamValues and
	 * fieldType INCLUDED_TARGET_LIST. An empty targetList yields an empty seriesIDList rather than
	 * an absent one, and a null targetList throws NullPointerException at the loop. Empty inner
	 * lists are kept here, but ParameterParser drops them when it reads the value back.
	 */
	private Parameter makeFieldSettingsParam(
			List<List<String>> targetList,
			boolean isExcluded) {
		// Add seriesIDList to fieldNameList
		List<ParamValue> targetListTmp = new ArrayList<ParamValue>();
		for(List<String> target:targetList){
			List<ParamValue> targetTmp = new ArrayList<ParamValue>();
			for(String value: target){
				StringParamValue paramValue = new StringParamValue(value);
				targetTmp.add(paramValue);
			}
			ListParamValue paramTarget = new ListParamValue(targetTmp);
			targetListTmp.add(paramTarget);
		}
		ListParamValue paramTargetList = new ListParamValue(targetListTmp);

		StructParamValue fieldNameList = new StructParamValue(new Parameter[] {
				new Parameter(ParameterName.SERIES_ID_LIST, paramTargetList) });

		// Add fieldNameList
		String fieldType = ParameterName.TARGET_INCLUDE_LIST;
		// Include is the default and only isExcluded true switches it, which matches
		// ParameterParser setting excluded only when fieldType equals EXCLUDED_TARGET_LIST.
		if(isExcluded)
			fieldType = ParameterName.TARGET_EXCLUDE_LIST;
		StructParamValue fieldSettings = new StructParamValue(new Parameter[] {
				new Parameter(ParameterName.FIELD_NAME_LIST, fieldNameList),
				new Parameter(ParameterName.FIELD_TYPE, new StringParamValue(
						fieldType)) });

		return new Parameter(ParameterName.FIELD_SETTING, fieldSettings);
	}
	
	/**
	 * Make forecast parameter.
	 */
	public Parameter makeForecastParam(boolean doForecast,
			int forecastSpan,boolean outputInterVal) {
		// 创建ForecastSetting结构，包含doForecast、forecastSpan、forecastInterval成员
		StructParamValue forecastSettings = new StructParamValue(
				new Parameter[] {
						new Parameter(ParameterName.DO_FORECAST,
								new BoolParamValue(doForecast)),
						new Parameter(ParameterName.FORECAST_SPAN,
								new IntParamValue(forecastSpan)),
						new Parameter(ParameterName.FORECAST_INTERVAL,
								new BoolParamValue(outputInterVal)) });
		// 创建ForecastSetting参数forecast
		return new Parameter(ParameterName.ENUM_FORECAST, forecastSettings);
	}

	/**
	 * Make fit parameter.
	 */
	public Parameter makeFitParam(boolean doFit, boolean outputInterVal,
			boolean fitRedual) {
		// 创建FitSetting结构，包含doFit、fitInterval、fitResidual成员
		StructParamValue forecastSettings = new StructParamValue(
				new Parameter[] {
						new Parameter(ParameterName.DO_FIT,
								new BoolParamValue(doFit)),
						new Parameter(ParameterName.FIT_INTERVAL,
								new BoolParamValue(outputInterVal)),
						new Parameter(ParameterName.FIT_RESIDUAL,
								new BoolParamValue(fitRedual)) });
		// 创建FitSetting参数fit
		return new Parameter(ParameterName.ENUM_FIT, forecastSettings);
	}

	/**
	 * The value is wrapped as given with no range check; SupportedParameter declares
	 * confidenceLevel with bounds 0.0 and 1.0 and both OrEquals flags cleared.
	 */
	public Parameter makeConfidenceLevelParam(double confidLevel) {
		// confidenceLevel参数
		return new Parameter(ParameterName.CONFIDENCE_LEVEL, new RealParamValue(
				confidLevel));
	}

	public Parameter makeOutputOrignalValueParam(boolean outputOrgVal) {
		// OutputOriginalValue参数
		return new Parameter(ParameterName.OUTPUT_ORIGINAL_VALUE,
				new BoolParamValue(outputOrgVal));
	}
	
	public Parameter makeIsDataEncodedParam(boolean isDataEncoded) {
		// isDataEncoded参数
		return new Parameter(ParameterName.IS_DATA_ENCODED,
				new BoolParamValue(isDataEncoded));
	}

	/**
	 * Returns the held set itself rather than a copy.
	 */
	public MutableParameters getParameters() {
		return this.TCMScoreParameters;
	}

}
