/*
 * Holds only string constants, the literal keys and values for DP settings; every string is
 * distinct, so no two constants resolve to the same text. Each is a compile-time constant that is
 * copied into any class using it, so changing a value needs those classes recompiled.
 */
package com.qualara.ac.aclifetime.dp.settings;

/**
 * Parameter names used in DP settings.
 */
public interface DPParameterNames {
    /**
     * The text of these strings, not the Java names, is what gets matched, and the match is
     * case-sensitive.
     */
    public static final String ALGORITHM = "algorithm";

    public static final String COMPONENT_TYPE = "componentType";

    public static final String BEGIN_FIELD = "beginField";
    public static final String END_FIELD = "endField";

    public static final String STATUS_FIELD = "statusField";
    public static final String GROUP_FIELDS = "groupFields";
    public static final String STRATA_FIELDS = "strataFields";
    public static final String PREDICTOR_FIELDS = "predictorFields";
    /**
     * The stored key is abbreviated to "freqField" even though the constant's name is spelled out.
     */
    public static final String FREQUENCY_FIELD = "freqField";
    /**
     * The constant is named for a default status, but its text is "undefinedStatus".
     */
    public static final String DEFAULT_STATUS = "undefinedStatus";
    public static final String DEFINED_STATUS = "definedStatus";
    public static final String FAILURE = "failure";
    public static final String LEFT_CENSORED = "leftCensored";
    public static final String RIGHT_CENSORED = "rightCensored";
    public static final String INTERVAL_CENSORED = "intervalCensored";
    public static final String DEFAULT = "default";
    /**
     * The name leaves out "Conflict", but the stored key includes it.
     */
    public static final String STATUS_TREATMENT = "statusConflictTreatment";
    public static final String GROUP_MISSING_TREATMENT = "groupMissingTreatment";
    public static final String STRATA_MISSING_TREATMENT = "strataMissingTreatment";
    public static final String PREDICTOR_MISSING_TREATMENT = "predictorMissingTreatment";


    /**
     * These four keys and the one below share the "maxNum" prefix; their texts end in TimePoints
     * or Intervals even where the constant names do not.
     */
    public static final String MAX_NUM_OBSERVED_TIMES = "maxNumObservedTimePoints";
    public static final String MAX_NUM_FAILURE_TIMES = "maxNumFailureTimePoints";
    public static final String MAX_NUM_DISTICT_INTERVALS = "maxNumDistinctIntervals";
    public static final String MAX_NUM_TURNBULL_INTERVALS = "maxNumTurnbullIntervals";

    public static final String MAX_RECURRENT_TIME_POINTS = "maxNumRecurrentTimePoints";

    public static final String BINNING = "binning";
    public static final String NUM_CUTPOINTS = "numCutpoints";
    public static final String BIN_CUTPOINTS = "binCutpoints";
    public static final String MAX_TIME = "maxTime";
    /**
     * The key carries a "Length" suffix that the constant name omits.
     */
    public static final String TIME_STEP = "timeStepLength";
    public static final String RANGE = "range";
    public static final String RANGESET = "rangeset";
    public static final String FROM = "from";
    public static final String TO = "to";
    public static final String STEP = "step";
    public static final String POINTS = "points";
    public static final String PERCENTILES = "percentiles";
    public static final String VALUE = "value";

    /**
     * These two are capitalised, unlike the camel-case keys around them.
     */
    public static final String LIFETABLE = "LifeTable";
    public static final String KM = "KM";

    public static final String VAL_UNKNOWN = "unknown";

    public static final String TRUNCATION_FIELD = "truncationField";
    public static final String DURATION_FIELD = "durationField";
    public static final String SUBJECT_FIELD = "subjectField";
    public static final String INTERVAL_FIELD = "intervalField";
    /**
     * The name is shortened here too; the key's text is "intervalConflictTreatment".
     */
    public static final String INTERVAL_TREATMENT = "intervalConflictTreatment";

    // Parameter for distinguishing jobs settings
    public static final String JOB_TYPE = "jobType";

}
