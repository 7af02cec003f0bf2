/*
 * Holds the string keys under which a scenario-analysis run reads its settings from the framework
 * parameter set, plus a few fixed labels. ParameterParser looks parameters up by these exact
 * strings, so changing a value changes which incoming parameter is matched. Changing a constant's
 * name affects only the Java code that refers to it.
 */
package com.qualara.ac.tsc.analysis.parameter;

public interface ParameterNames {

    public static final String TARGET_TIME_SERIES = "targetTimeSeries";
    /**
     * Key of the member inside each substitutedValues struct that names a source series; when that
     * series is well formed, its values are read from the input data instead of from the specified
     * list.
     */
    public static final String SUBSTITUTED_VALUES_SERIES = "sourceTimeSeriesSubstitutedValues";
    /**
     * Key of the struct member holding explicit doubles; their count must equal the end index
     * minus the start index.
     */
    public static final String SUBSTITUTED_VALUES_SPECIFIED = "specifiedSubstitutedValues";
    public static final String SUBSTITUTED_VALUES = "substitutedValues";
    public static final String PREDICTOR = "predictor";
    public static final String SCENARIO_ID = "scenarioID";
    public static final String IS_CONFIDENCE_INTERVALS = "isConfidenceIntervals";
    public static final String IS_OUTPUT_RAW_SCORE_VALUE = "isOutputRawScoreValue";
    public static final String CONFIDENCE_LEVEL = "confidenceLevel";
    public static final String HAS_PREDICTOR_FUTURE_VALUES = "hasPredictorsFutureValues";

    //Time Settings
    public static final String IS_TESTING = "isTesting";
    /**
     * The three index keys are read only when isTesting is true; otherwise the indices are derived
     * from the time keys below.
     */
    public static final String START_TIMEPOINT_INDEX = "startTimePointIndex";
    public static final String END_TIMEPOINT_INDEX = "endTimePointIndex";
    public static final String FURTHEST_TIMEPOINT_INDEX = "furthestTimePointIndex";
    /**
     * Std keys carry a single long time and non-std keys carry a list of integer cyclic parts;
     * which set is read depends on whether the convertor's time interval is a standard date-time.
     */
    public static final String STD_START_TIME = "stdStartTime";
    public static final String STD_END_TIME = "stdEndTime";
    public static final String NON_STD_START_TIME = "nonStdStartTime";
    public static final String NON_STD_END_TIME = "nonStdEndTime";
    public static final String STD_FURTHEST_TIME = "stdFurthestTime";
    public static final String NON_STD_FURTHEST_TIME = "nonStdFurthestTime";

    public static final String PARAM_JOB_NAME = "jobName";
    public static final String ENUM_UNKNOWN = "unknown";
    public static final String ENUM_SCENARIO_ANALYSIS = "scenarioAnalysis";
    public static final String SA_RAW_SCORED = "PREDICTED";
    public static final String SA_PREDICTED = "SA";
    public static final String SA_LOWER_CONFIDENCE_INTERVAL = "SA_LCI";
    public static final String SA_UPPER_CONFIDENCE_INTERVAL = "SA_UCI";

    /**
     * The value AUTO_SELECT is replaced by TASK_PARALLEL or DATA_PARALLEL according to the
     * estimated data size.
     */
    public static final String PARALLEL_MODE = "parallelMode";
    public static final String MAP_MAX_MODELS = "mapMaxFitModels";
    public static final String REDUCE_MAX_MODELS = "reduceMaxModels";

}
