/*
 * Defines shared string constants for settings: names for field roles, censoring status values,
 * treatment and limit options, life-table binning, KM range settings, the two algorithm names and
 * the job type. Nothing else is declared, and every field in an interface is already public,
 * static and final, so the explicit modifiers add nothing.
 */
package com.qualara.ac.aclifetime.dp.settings;

public interface DPParameterNames {
	public final static String ALGORITHM = "algorithm";
	public final static String COMPONENT_TYPE = "componentType";

	// Fields
	public final static String BEGIN_FIELD = "beginField";
	public final static String END_FIELD = "endField";
	public final static String STATUS_FIELD = "statusField";
	public final static String GROUP_FIELDS = "groupFields";
	public final static String STRATA_FIELDS = "strataFields";
	public final static String PREDICTOR_FIELDS = "predictorFields";
	public final static String FREQUENCY_FIELD = "frequencyField";

	// Status values
	public final static String DEFAULT_STATUS = "defaultStatus";
	/**
	 * The status text keys appear in camelCase, while the constant names use upper case with
	 * underscores.
	 */
	public final static String DEFINED_STATUS = "definedStatus";
	public final static String FAILURE = "failure";
	public final static String LEFT_CENSORED = "leftCensored";
	public final static String RIGHT_CENSORED = "rightCensored";
	public final static String INTERVAL_CENSORED = "intervalCensored";
	/**
	 * "default" is a separate constant from DEFAULT_STATUS, whose text is "defaultStatus", so the
	 * two do not match each other under string comparison.
	 */
	public final static String DEFAULT = "default";

	// Settings - Options
	public final static String STATUS_TREATMENT = "statusTreatment";
	public final static String GROUP_MISSING_TREATMENT = "groupMissingTreatment";
	public final static String STRATA_MISSING_TREATMENT = "strataMissingTreatment";
	public final static String PREDICTOR_MISSING_TREATMENT = "predictorMissingTreatment";
	public final static String MAX_NUM_OBSERVED_TIMES = "maxNumObservedTimes";
	public final static String MAX_NUM_FAILURE_TIMES = "maxNumFailureTimes";
	/**
	 * The string value, not the constant name, is what any lookup compares, so renaming the
	 * constant leaves the key text unchanged.
	 */
	public final static String MAX_NUM_DISTICT_INTERVALS = "maxNumDistictIntervals";
	public final static String MAX_NUM_TURNBULL_INTERVALS = "maxNumTurnbullIntervals";
	public final static String MAX_RECURRENT_TIME_POINTS = "maxRecurrentTimePoints";

	// Settings - Lifetable
	public final static String BINNING = "binning";
	public final static String NUM_CUTPOINTS = "numCutpoints";
	public final static String BIN_CUTPOINTS = "binCutpoints";
	public final static String MAX_TIME = "maxTime";
	public final static String TIME_STEP = "timeStep";

	// Settings - KM
	public final static String RANGE = "range";
	public final static String FROM = "from";
	public final static String TO = "to";
	public final static String STEP = "step";
	public final static String POINTS = "points";
	public final static String PERCENTILES = "percentiles";
	public final static String VALUE = "value";

	// Algorithms
	public final static String LIFETABLE = "LifeTable";
	public final static String KM = "KM";

	public final static String VAL_UNKNOWN = "unknown";
	
	public final static String TRUNCATION_FIELD = "truncationField";
	public final static String DURATION_FIELD = "durationField";
	public final static String SUBJECT_FIELD = "subjectField";
	public final static String INTERVAL_FIELD = "intervalField";
	public final static String INTERVAL_TREATMENT = "intervalTreatment";
	
	public final static String JOB_TYPE = "jobType";
}
