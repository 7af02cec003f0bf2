/*
 * Parameter names that ScoreSettings looks up in a Parameters object, one key per setting, plus
 * the accepted values for the confidence basis and keys for time series settings.
 */
package com.qualara.ac.acpmml.settings;

public interface ScoreSettingTags {
	/**
	 * Keys for booleans about what the output carries besides the results; the ScoreSettings
	 * constructor reads these without checking that they are present.
	 */
	public static final String Param_IsOutputInputData = "isOutputInputData";
	public static final String Param_IsOutputContainer = "isOutputContainer";
	public static final String Param_IsModelCapabilities = "isModelCapabilities";
	
	/**
	 * Keys for booleans that choose which result columns are produced, also read by ScoreSettings
	 * without a presence check.
	 */
	public static final String Param_IsOutputAll = "isOutputAll";
	public static final String Param_IsPrediction = "isPrediction";
	public static final String Param_IsProbability = "isProbability";
	public static final String Param_IsProbabilityCategory = "isProbabilityCategory";
	public static final String Param_IsConfidence = "isConfidence";
	public static final String Param_IsStandardDeviation = "isStandardDeviation";
	public static final String Param_IsPropensity = "isPropensity";
	public static final String Param_IsRawPropensity = "isRawPropensity";
	public static final String Param_IsNodeID = "isNodeID";
	public static final String Param_IsCumHazard = "isCumHazard";
	public static final String Param_IsNeighbor = "isNeighbor";
	public static final String Param_IsDistance = "isDistance";
	public static final String Param_IsOthers = "isOthers";
	public static final String Param_IsEnsemble = "isEnsemble";
	public static final String Param_IsBaseModels = "isBaseModels";
	public static final String Param_IsReferenceModel = "isReferenceModel";
	
	/**
	 * Integer limits, read unconditionally by ScoreSettings.
	 */
	public static final String Param_MaxPredictions = "maxPredictions";
	public static final String Param_MaxCategories = "maxCategories";
	/**
	 * The value under this key should be one of the two names listed below; ScoreSettings converts
	 * it with ConfidencePolicy.fromString.
	 */
	public static final String Param_ConfidenceBasedOn = "confidenceBasedOn";
	public static final String Param_Val_OnProbability = "onProbability";
	public static final String Param_Val_OnIncrease = "onIncrease";
	public static final String[] Param_ConfidenceBasedOn_Vals_List = new String[]{
		ScoreSettingTags.Param_Val_OnProbability,
		ScoreSettingTags.Param_Val_OnIncrease,
	};

	public static final String Param_ConfidenceLevel = "confidenceLevel";
	
	/**
	 * The key name differs from the constant name; its value is read as an int count of future
	 * time steps.
	 */
	public static final String Param_STEM_H = "futureTimeSteps";
	public static final String Param_STEM_TurnOff_Intervals = "turnOffIntervals";
	
	public static final String Param_KohonenX = "isKohonenX";
	public static final String Param_KohonenY = "isKohonenY";
	
	/**
	 * Anomaly detection keys; each is read only when present, so an absent one keeps the
	 * ScoreSettings default.
	 */
	public static final String Param_AD_ScoreMethod = "adScoreMethod";
	public static final String Param_AD_IndexCutOff = "adAnomalyIndexCutoff" ;
	public static final String Param_AD_SupressNonAnomalousRecords = "adSupressNonAnomalousRecords" ;
	public static final String Param_AD_NumAnomalyFields = "adNumAnomalyFields" ;
	
	//time series
	public static final String Param_TS_Settings = "TimeSeriesSettings";	
	public static final String FORECAST_INTERVAL = "forecastInterval";
	public static final String ENUM_FORECAST = "forecast";
	public static final String ENUM_FIT = "fit";
	public static final String DO_FIT = "doFit";
	public static final String FIT_INTERVAL = "fitInterval";
	public static final String FIELD_SETTING = "fieldSetting";
	public static final String FIELD_TYPE = "fieldType";
	public static final String FIELD_NAME_LIST = "fieldNameList";
	public static final String DIMENSION_FIELD_LIST = "dimFieldList";
	public static final String SERIES_ID_LIST = "seriesIDList";
	public static final String DO_FORECAST = "doForecast";
	public static final String FORECAST_SPAN = "forecastSpan";
}
