/*
 * Defines shared string constants as fields of an interface, grouped by prefix into plain values
 * (VAL_), element names (ELE_) and attribute names (ATT_), with comment headings marking the
 * groups. There is no behaviour here; code reads these fields directly or implements the interface
 * to use them unqualified. Comparisons against these strings are exact and case-sensitive, so the
 * literal text of a value matters and the constant name does not.
 */
package com.qualara.ac.tsc.output;

public interface TimeSeriesStatXMLTags {
	// TSML tag values
	String VAL_ = ""; //$NON-NLS-1$
	/**
	 * Interface fields are implicitly public static final, so each one is a compile-time constant
	 * that Java inlines into the classes that use it; after changing a value, those classes must
	 * be recompiled as well.
	 */
	String VAL_TS_ENGINE = "TS Engine"; //$NON-NLS-1$
	String VAL_TIMESERIES = "timeSeries"; //$NON-NLS-1$
	/**
	 * Differs from VAL_TIMESERIES only in the case of its first letter; String.equals is
	 * case-sensitive, so the two values are not interchangeable.
	 */
	String VAL_TIMESERIES_UPPER = "TimeSeries"; //$NON-NLS-1$
	String VAL_EXPONENTIAL_SMOOTHING = "exponential smoothing"; //$NON-NLS-1$
	/**
	 * Same pairing as above: a spaced lowercase form and a camel-case form that never compare
	 * equal to each other.
	 */
	String VAL_EXPONENTIALSMOOTHING = "ExponentialSmoothing"; //$NON-NLS-1$
	String VAL_ARIMA = "ARIMA"; //$NON-NLS-1$
	String VAL_ERRVARIANCE = "errVariance"; //$NON-NLS-1$
	String VAL_DEGREESOFFREEDOM = "degreesOfFreedom"; //$NON-NLS-1$
	String VAL_PERIODSTARTINDEX = "periodStartIndex"; //$NON-NLS-1$
	String VAL_PERIODLENGTH = "periodLength"; //$NON-NLS-1$
	String VAL_NUMBEROFSEGMENTS = "numberOfSegments"; //$NON-NLS-1$
	
	// TARGETS
	String ELE_INDEX = "Index"; //$NON-NLS-1$
	/**
	 * The literal is used character for character. Renaming the constant leaves the produced text
	 * unchanged, while editing the string changes every value built from it.
	 */
	String ELE_ORIGNALVALUES = "OrignalValues"; //$NON-NLS-1$
	String ELE_PREDICTEDVALUES = "PredictedValues"; //$NON-NLS-1$
	String ELE_PROBABILITIES = "Probabilities"; //$NON-NLS-1$
	String ELE_NON_SEASONAL_COMPONENT = "NonseasonalComponent"; //$NON-NLS-1$
	String ELE_SEASONAL_COMPONENT = "SeasonalComponent"; //$NON-NLS-1$
	String ELE_PREDICTER_EFFECT = "PredicterEffect"; //$NON-NLS-1$
	String ELE_OUTLIER_EFFECT = "OutlierEffect"; //$NON-NLS-1$
	String ELE_MAXIMUM_LIKELIHOOD_STAT = "MaximumLikelihoodStat"; //$NON-NLS-1$
	String ELE_AR = "AR"; //$NON-NLS-1$
	String ELE_MA = "MA"; //$NON-NLS-1$
	String ELE_NUMERATOR = "Numerator"; //$NON-NLS-1$
	String ELE_DENOMINATOR = "Denominator"; //$NON-NLS-1$
	String ELE_NON_SEASONFACTOR = "NonseasonFactor"; //$NON-NLS-1$
	String ELE_SEASONFACTOR = "SeasonFactor"; //$NON-NLS-1$	

	// predictor state
	String ELE_PREDICTOR_STATE = "PredictorState"; //$NON-NLS-1$
	String ELE_ZSTATE = "ZState"; //$NON-NLS-1$
	String ELE_KALMANSTATE = "KalmanState"; //$NON-NLS-1$
	String ELE_THETARECURSIONSTATE = "ThetaRecursionState"; //$NON-NLS-1$
	String ELE_FINAL_PREDICTOR_VALUES = "FinalPredictorValues"; //$NON-NLS-1$
	String ELE_FINAL_TRANSFERFUNCTION_VALUES = "FinalTransferFunctionValues"; //$NON-NLS-1$
	String ELE_FINALZ = "FinalZ"; //$NON-NLS-1$
	String ELE_FINAL_PREDICTEDZ = "FinalPredictedZ"; //$NON-NLS-1$
	String ELE_FINAL_OMEGA = "FinalOmega";//$NON-NLS-1$
	String ELE_FINAL_STATE_VECTOR = "FinalStateVector";//$NON-NLS-1$
	String ELE_HVECTOR = "HVector";//$NON-NLS-1$
	String ELE_PI_MATRIX = "PiMatrix"; //$NON-NLS-1$
	String ELE_PSI_MATRIX = "PsiMatrix";//$NON-NLS-1$
	String ELE_FINAL_NOISE = "FinalNoise";//$NON-NLS-1$
	String ELE_FINAL_PREDICTED_NOISE = "FinalPredictedNoise"; //$NON-NLS-1$
	String ELE_FINAL_THETA = "FinalTheta"; //$NON-NLS-1$
	String ELE_FINAL_NU = "FinalNu"; //$NON-NLS-1$
	
	// SPLITEINFO
	String ELE_ = ""; //$NON-NLS-1$

	// ATTRIBUTES
	String ATT_CONSTANTTERM = "constantTerm"; //$NON-NLS-1$
	String ATT_DELAY = "delay"; //$NON-NLS-1$
	/**
	 * The constant names here mix upper and lower case, but only the camel-case values reach any
	 * text produced with them.
	 */
	String ATT_Non_Sensonal_DIFF = "nonSeasonalDiff"; //$NON-NLS-1$
	String ATT_Sensonal_DIFF = "seasonalDiff"; //$NON-NLS-1$
	String ATT_MAXIMUMORDER = "maximumOrder"; //$NON-NLS-1$
	String ATT_MAGNITUDE = "magnitude"; //$NON-NLS-1$
	String ATT_DAMPING_COEFFICIENT = "dampingCoefficient"; //$NON-NLS-1$
	String ATT_PERIODDEFICIT = "periodDeficit"; //$NON-NLS-1$
	String ATT_TIMEINDEX = "timeIndex"; //$NON-NLS-1$
	String ATT_FINAL_ITERATION_NUMBER = "finalIterationNumber"; //$NON-NLS-1$
	String ATT_ = ""; //$NON-NLS-1$

	// FEATURES
	String VAL_MSE = "MSE"; 
	/**
	 * These statistic names carry no NON-NLS marker, so Eclipse's string-externalization check may
	 * flag them; at run time they behave exactly like the marked constants.
	 */
	String VAL_RMSE = "RMSE";
	String VAL_RMSPE = "RMSPE";
	String VAL_MAPE = "MAPE";
	String VAL_MAXAPE = "MaxAPE";
	String VAL_MAE = "MAE";
	String VAL_MAXAE = "MaxAE";
	String VAL_BIC = "BIC";
	String VAL_AIC = "AIC";
	String VAL_RSQUARED = "RSquared";
	String VAL_STATIONARYRSQUARED = "StationaryRSquared";

	// ACF/PACF features
	String VAL_ACF = "ACF";
	String VAL_STDERR = "StdErr";
	String VAL_CONFINTERVALLOWER = "ConfIntervalLower";
	String VAL_CONFINTERVALUPPER = "ConfIntervalUpper";
	String VAL_PACF = "PACF";
	String VAL_LJUNGBOXQTEST = "LjungBoxQTest";
	
	// predictor goal Analysis
	String VAL_GSA = "Goal Seek Analysis";//$NON-NLS-1$
	String VAL_FEATURE_STATISTIC = "statistic";//$NON-NLS-1$
	String VAL_OMAGAV = "OmagaValues";//$NON-NLS-1$
	String VAL_DELATV = "DeltaValues";//$NON-NLS-1$
	String VAL_DIFFCOEFFV = "DiffCoefficients";//$NON-NLS-1$
}
