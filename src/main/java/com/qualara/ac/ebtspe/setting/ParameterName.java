/*
 * String keys under which each setting arrives in the framework's Parameters. ParameterParser
 * reads settings by these keys, and SupportedParameter declares each key's type, default and
 * range. EVENT_TYPE, MIN_STATE and MAX_STATE are not top-level settings: they name the three list
 * fields inside the EVENT_VALUE_NUMBER_OF_STATE_EACH_TYPE struct. INTERNAL_CURRENT_JOB is not
 * declared in SupportedParameter and is read only when present. Only the string value is matched,
 * so a constant's name can differ from its key.
 */
package com.qualara.ac.ebtspe.setting;

public interface ParameterName {
	
	String ENTITY_ID_FIELD = "entityIDField";

	String EVENT_TIME_FIELD = "eventTimeField";

	String EVENT_TYPE_FIELD = "eventTypeField";
	
	String EVENT_VALUE_FIELD = "eventValueField";
	
	String FAILURE_TYPE_LIST = "failureTypeList";
	
	String TIME_INTERVAL_DISCRET_METHOD = "timeIntervalDiscretMethod";
	
	String TIME_INTERVAL_CUT_POINTS = "timeIntervalCutPoints";
	
	String TIME_INTERVAL_NUMBER_OF_INIT_BINS = "timeIntervalNumberOfInitBins";
	
	String TIME_INTERVAL_MIN_STATES_NUMBER = "timeIntervalMinStateNumber";
	
	String TIME_INTERVAL_MAX_STATES_NUMBER = "timeIntervalMaxStateNumber";
	
	String EVENT_VALUE_DISCRET_METHOD = "eventValueDiscretMethod";
	
	String EVENT_VALUE_CUT_POINTS = "eventValueCutPoints";
	
	String EVENT_VALUE_NUMBER_OF_INIT_BINS = "eventValueNumberOfInitBins";
	
	String EVENT_VALUE_MIN_STATES_NUMBER = "eventValueMinStateNumber";
	
	String EVENT_VALUE_MAX_STATES_NUMBER = "eventValueMaxStateNumber";
	
	String TIME_INTERVAL_TRANSFORMATION = "timeIntervalTransformation";
	
	String EVENT_VALUE_NUMBER_OF_STATE_EACH_TYPE = "eventValueNumberOfStateEachType"; 
	
	String EVENT_TYPE = "eventType";
	
	String MIN_STATE = "minState";
	
	String MAX_STATE = "maxState";
	
	String MIN_VERTICAL_SUPPORT = "minVerticalSupport";
	
	String START_TIME = "startTime";
	
	String END_TIME = "endTime";
	
	String PATTERN_LEVEL_METHOD = "patternLevelMethod";

	String MAX_PATTERN_LEVEL = "maxPatternLevel";
	
	String EXPORT_DISCRET_DATA = "exportDiscretData";
	
	String INTERNAL_CURRENT_JOB = "__internalCurrentJob";
}
