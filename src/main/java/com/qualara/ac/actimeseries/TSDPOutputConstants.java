/*
 * Declares shared string constants that name the settings, output, period, data-quality and
 * inner-info entries, plus a JSON file name and two container names. Classes use these instead of
 * literal strings. There is no logic or state beyond the fixed values.
 */
package com.qualara.ac.actimeseries;

/**
 * Fields in an interface are implicitly public static final. As compile-time constants they are
 * inlined into any class that uses them, so a changed value only takes effect once those classes
 * are recompiled.
 */
public interface TSDPOutputConstants {
	String TSDP_FIELDNAME = "fieldName";
	
	String TSDP_DIMFIELDNAME = "dimFieldNameList";
	String TSDP_METRICFIELDNAME = "metricFieldName";
	String TSDP_VALUESFIELDNAME = "valuesFieldName";
	
	String TSDP_SETTINGS = "settings";
	String TSDP_OUTPUT = "output";

	String TSDP_TOTAL_SCORE = "totalQualityScore";

	String TSDP_TIMEFORMAT = "timeFormat";
	String TSDP_TIMEVAR = "timeVariable";
	String TSDP_DATETIMECONVERTOR = "dateTimeConvertor";
	String TSDP_STARTTIME = "startTime";
	String TSDP_ENDTIME = "endTime";

	String TSDP_OUTPUT_TIMEINTERVAL = "outputTimeInterval";
	String TSDP_ENCODE_SERIES_ID = "encodeSeriesID";
	String TSDP_DATE_TIME_FIELD = "dateTimeField";
	String TSDP_CYCLIC_FIELD_LIST = "cyclicFieldList";

	String TSDP_OUTPUT_CONVERTOR_SETTINGS = "outputConvertorSettings";
	String TSDP_DAYS_PER_WEEK = "daysPerWeek";
	String TSDP_START_DAY_OF_WEEK = "startDayOfWeek";
	String TSDP_NUM_OF_VALID_POINTS_PER_DAY = "numOfValidPointsPerDay";
	String TSDP_NUM_OF_HOURS_PER_DAY = "numOfHoursPerDay";
	String TSDP_START_HOUR_OF_DAY = "startHourOfDay";
	String TSDP_INCREMENTS = "increments";
	String TSDP_MINUTE_INCREMENT = "minuteIncrements";
	String TSDP_SECOND_INCREMENT = "secondIncrements";

	String TSDP_CYCLIC_PERIOD_LIST = "cycPeriodList";
	String TSDP_CYCLIC_OFFSET_LIST = "cycOffsetList";
	
	String TSDP_AGGRE_LEVEL = "aggreLevel";

	// Period detected results
	String TSDP_PERIODS = "period";
	/**
	 * Code compares against the value, not the constant name, so TSDP_PERIODS matches the singular
	 * "period".
	 */
	String TSDP_PERIODS_DETECTED = "periodDetected";
	// Detailed summary

	String TSDP_NUM_OF_SERIES = "numOfSeries";
	String TSDP_CYCLIC = "cyclic";

	String TSDP_INPUT_DATA_MODEL = "inputDataModel";

	/**
	 * Unlike the other constants here, this value is a file name with a .json extension rather
	 * than a field key.
	 */
	String TSDP_OUTPUT_JSON = "TSDPOutput.json";
	String TSDP_CONTAINER_NAME = "JSON";
	String TSDP_DATA_QUALITY_CONTAINER = "TSDP_DataQuality";
	
	//Inner info
	String TSDP_INNER_USED_INFO = "innerUsedInfo";
	String TSDP_INNER_PERIOD_OFFSET = "innerPeriodOffset";

	// Data quality info
	String TSDP_DATA_QUALITY_INFO = "dataQualityInfo";
	/**
	 * Values and names differ here. For example, TSDP_MISSING_TP_OR_METRICVAL_COUNT holds
	 * "numOfMissValueOfTimePointsOrData", so search by value when tracing a key.
	 */
	String TSDP_DUPLICATE_TP_COUNT = "numOfDuplicateTimePoints";
	String TSDP_MISSING_VALUE_COUNT = "numOfMissingValues";
	String TSDP_QUALITY_SCORE = "qualityScore";
	String TSDP_IMBALANCE_FREQ_COUNT = "numOfImbalancedFrequency";
	String TSDP_IMBALANCE_FLAG = "isImbalanced";
	String TSDP_MISSING_TP_COUNT = "numOfMissingTimePoints";
	String TSDP_MISSING_TP_OR_METRICVAL_COUNT = "numOfMissValueOfTimePointsOrData";
	String TSDP_TOTAL_NUM_OF_SERIES = "totalNumOfSeries";
	String TSDP_VALID_NUM_OF_SERIES = "numOfValidSeries";
	String TSDP_MEAN_INCOMPLETENESS = "meanMissingValuePercentage";
	String TSDP_MISSING_COUNT_PER_DIM = "numOfMissingValuesInEachDimension";

	/**
	 * "endTimeInData" is a different key from TSDP_ENDTIME's "endTime", so the two never collide.
	 */
	String TSDP_ACTUAL_ENDTIME = "endTimeInData";

}
