/*
 * Names the JSON keys used when detection settings, interval results, meta information and
 * data-quality findings are written out. Interface fields are implicitly public, static and final,
 * so any implementing class can use these names unqualified.
 */
package com.qualara.ac.actimeseries.datetime.detect;

/**
 * const strings used to output result to json
 *
 */
public interface TIDOutConsts {
	/**
	 * The string values, not the constant names, are what appears in the output. Changing a value
	 * changes the format that any reader of that JSON expects.
	 */
	static final String SETTINGS = "settings";
	
	static final String INTERVAL_RESULTS = "intervalResults";
	
	static final String UNUSED_FIELDS = "unusedFields";
	
	static final String FIELD = "field";
	
	static final String FIELD_LIST = "fieldList";
	
	static final String IS_REGULAR = "isRegular";
	
	static final String TIME_INTERVAL = "timeInterval";
	
	static final String INTERVAL_PARAMS = "intervalParams";
	
	static final String INCREMENTS = "increments";
	
	static final String PERIOD = "period";
	
	static final String DAYS_PER_WEEK = "daysPerWeek";
	
	static final String START_DAY_OF_WEEK = "startDayOfWeek";
	
	static final String NUM_OF_HOURS_PER_DAY = "numOfHoursPerDay";
	
	static final String NUM_OF_VALID_POINTS_PER_DAY = "numOfValidPointsPerDay";
	
	static final String START_HOUR_OF_DAY = "startHourOfDay";
	
	static final String CYC_PERIOD_LIST = "cycPeriodList";
	
	static final String CYC_OFFSET_LIST = "cycOffsetList";
	
	static final String META_INFO = "metaInfo";
	
	/**
	 * These keys mirror the properties TIDMetaInfo exposes, from isColumnBased to candDimFields.
	 */
	static final String IS_COLUMN_BASED = "isColumnBased";
	
	static final String METRIC_FIELDS = "metricFields";
	
	static final String NUM_CAT_FIELDS = "numCatFields";
	
	static final String DIM_FIELDS = "dimFields";
	
	static final String IS_DIM_ENOUGH = "isDimEnough";
	
	static final String CAND_DIM_FIELDS = "candDimFields";
	
	static final String UNUSED_TIME_VAR = "unusedTimeVariables";
	
	static final String UNUSED_STRING_FIELDS = "unusedStringFields";
	
	static final String RECORD_ID_FIELDS = "recodeIDFields";
	
	//data qualities for column based data
	static final String NUMERICAL_FIELDS_WITH_TOO_FEW_DIFF_VALUE = "numericFieldsWithTooFewDiffValues";
	
	static final String FIELDS_WITH_TOO_MANY_MISS_VALUE = "fieldsWithTooManyMissingValues";
	
	static final String EXCLUDED_FIELDS = "excludedFields";
	
	//data qualities for record based data
	static final String MEASURES_WITH_TOO_FEW_DIFF_VALUE = "measuresWithTooFewDiffValues";
	
	/**
	 * Together with the key above it, this record-based group reports the same three kinds of
	 * quality finding as the column-based group, but names them for measures rather than fields.
	 */
	static final String MEASURES_WITH_TOO_MANY_MISS_VALUE = "measuresWithTooManyMissingValues";
	
	static final String EXCLUDED_MEASURES = "excludedMeasures";
}
