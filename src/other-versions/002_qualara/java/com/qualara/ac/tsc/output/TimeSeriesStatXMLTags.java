/*
 * Shared string constants for naming output values, elements and attributes. The VAL_, ELE_ and
 * ATT_ prefixes mark the three groups, and later blocks add fit-statistic, goal-seek, feature and
 * temporary value names. Interface fields are implicitly public static final, and the interface
 * has no methods, so implementing it only brings the names into scope unqualified. These are
 * compile-time constants, so referencing classes keep their own copy of each string and must be
 * recompiled after a value changes.
 */
package com.qualara.ac.tsc.output;

/** 
* TimeSeriesStat XML Tags
*/
public interface TimeSeriesStatXMLTags {
   	//VALUE
	public static final String VAL_ = ""; // NULL VALUE
   	public static final String VAL_TS_ENGINE = "TS Engine";	
   	public static final String VAL_TIMESERIES = "timeSeries";
   	/**
   	 * Differs from VAL_TIMESERIES only in the case of its first letter, so a case-sensitive
   	 * comparison tells the two apart.
   	 */
   	public static final String VAL_TIMESERIES_UPPER = "TimeSeries";
   	public static final String VAL_EXPONENTIAL_SMOOTHING = "exponential smoothing";
   	/**
   	 * Same words as VAL_EXPONENTIAL_SMOOTHING but without the space and in title case, so the two
   	 * are distinct strings.
   	 */
   	public static final String VAL_EXPONENTIALSMOOTHING = "ExponentialSmoothing";
   	public static final String VAL_ARIMA = "ARIMA";
   	/**
   	 * The names from here down to VAL_NUMBEROFSEGMENTS use lower camel case, while the element
   	 * names below use upper camel case.
   	 */
   	public static final String VAL_ERRVARIANCE = "errVariance";
   	public static final String VAL_DEGREESOFFREEDOM = "degreesOfFreedom";
   	public static final String VAL_PERIODSTARTINDEX = "periodStartIndex";
   	public static final String VAL_PERIODLENGTH = "periodLength";
   	public static final String VAL_INITLEVEL = "initLevel";
   	public static final String VAL_INITTREND = "initTrend";
   	public static final String VAL_INITSEASON = "initSeason";
   	public static final String VAL_INIT2SEASON = "initSecondSeason";
   	public static final String VAL_NUMBEROFSEGMENTS = "numberOfSegments";
   	//ELEMENT
	public static final String ELE_INDEX = "Index";
	public static final String ELE_ORIGNALVALUES = "OrignalValues";
	public static final String ELE_PREDICTEDVALUES = "PredictedValues";
	public static final String ELE_PROBABILITIES = "Probabilities";
	public static final String ELE_NON_SEASONAL_COMPONENT = "NonseasonalComponent";
	public static final String ELE_SEASONAL_COMPONENT = "SeasonalComponent";
	public static final String ELE_PREDICTER_EFFECT = "PredicterEffect";
	public static final String ELE_OUTLIER_EFFECT = "OutlierEffect";
	public static final String ELE_MAXIMUM_LIKELIHOOD_STAT = "MaximumLikelihoodStat";
	public static final String ELE_AR = "AR";
	public static final String ELE_MA = "MA";
	public static final String ELE_NUMERATOR = "Numerator";
	public static final String ELE_DENOMINATOR = "Denominator";
	public static final String ELE_NON_SEASONFACTOR = "NonseasonFactor";
	public static final String ELE_SEASONFACTOR = "SeasonFactor";
	public static final String ELE_PREDICTOR_STATE = "PredictorState";
	public static final String ELE_ZSTATE = "ZState";
	public static final String ELE_KALMANSTATE = "KalmanState";
	public static final String ELE_THETARECURSIONSTATE = "ThetaRecursionState";
	public static final String ELE_FINAL_PREDICTOR_VALUES = "FinalPredictorValues";
	public static final String ELE_FINAL_TRANSFERFUNCTION_VALUES = "FinalTransferFunctionValues";	
	/**
	 * Like ELE_FINAL_PREDICTOR_VALUES above, each FINAL_ constant here holds a value beginning
	 * with Final, matching its constant name.
	 */
	public static final String ELE_FINALZ = "FinalZ";
	public static final String ELE_FINAL_PREDICTEDZ = "FinalPredictedZ";	
	public static final String ELE_FINAL_OMEGA = "FinalOmega";
	public static final String ELE_FINAL_STATE_VECTOR = "FinalStateVector";
	public static final String ELE_HVECTOR = "HVector";
	public static final String ELE_PI_MATRIX = "PiMatrix";
	public static final String ELE_PSI_MATRIX = "PsiMatrix";
	public static final String ELE_FINAL_NOISE = "FinalNoise";
	public static final String ELE_FINAL_PREDICTED_NOISE = "FinalPredictedNoise";
	public static final String ELE_FINAL_THETA = "FinalTheta";
	public static final String ELE_FINAL_NU = "FinalNu";
	public static final String ELE_ = ""; // NULL ELEMENT
	//ATTRIBUTION
	public static final String ATT_CONSTANTTERM = "constantTerm";
	public static final String ATT_DELAY = "delay";
	/**
	 * Attribute values use lower camel case while the constant names keep their own casing, so the
	 * constant name is not a guide to the exact string.
	 */
	public static final String ATT_Non_Sensonal_DIFF = "nonSeasonalDiff";
	public static final String ATT_Sensonal_DIFF = "seasonalDiff";
	public static final String ATT_MAXIMUMORDER = "maximumOrder";
	public static final String ATT_MAGNITUDE = "magnitude";
	public static final String ATT_DAMPING_COEFFICIENT = "dampingCoefficient";
	public static final String ATT_PERIODDEFICIT = "periodDeficit";
	public static final String ATT_TIMEINDEX = "timeIndex";
	public static final String ATT_FINAL_ITERATION_NUMBER = "finalIterationNumber";
	public static final String ATT_ = ""; // NULL ATTRIBUTE
   	//---------------------------------fit statistics element------------------------------------------------------
   	//VALUE
	public static final String VAL_MSE = "MSE";
	public static final String VAL_RMSE = "RMSE";
	public static final String VAL_RMSPE = "RMSPE";
	public static final String VAL_MAPE = "MAPE";
	public static final String VAL_MAXAPE = "MaxAPE";
	public static final String VAL_MAE = "MAE";
	public static final String VAL_MAXAE = "MaxAE";
	public static final String VAL_BIC = "BIC";
	public static final String VAL_AIC = "AIC";
	public static final String VAL_RSQUARED = "RSquared";
	public static final String VAL_STATIONARYRSQUARED = "StationaryRSquared";
	public static final String VAL_ACF = "ACF";
	public static final String VAL_STDERR = "StdErr";
	public static final String VAL_CONFINTERVALLOWER = "ConfIntervalLower";
	public static final String VAL_CONFINTERVALUPPER = "ConfIntervalUpper";
	public static final String VAL_PACF = "PACF";
	public static final String VAL_LJUNGBOXQTEST = "LjungBoxQTest";
	
	//------------------------------goal seek analysis------------------------------------------------------------//
	public static final String VAL_GSA = "Goal Seek Analysis";
	
	// ---------------------------------Feature statistics element-----------------------------------------------------
	public static final String VAL_FEATURE_STATISTIC = "statistic";
	
	// ---------------------------------Temp Variables element-----------------------------------------------------
	public static final String VAL_OMAGAV= "OmagaValues";
	/**
	 * Like VAL_OMAGAV above, these temporary names are plural words in upper camel case, unlike
	 * the lower camel names in the first value block.
	 */
	public static final String VAL_DELATV = "DeltaValues";
	public static final String VAL_DIFFCOEFFV = "DiffCoefficients";
}
