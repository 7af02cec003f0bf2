/*
 * Holds the string constants shared by the TCM engine. These are IDs and descriptions for each
 * component (single, director, mapper, reducer) of the engine and its rca, od, sa, ar and summary
 * parts, stems and prefixes for container entry names, field names for analysis output, and
 * keyword values for quality measures and top selection. Every constant is an interface field, so
 * it is implicitly public, static and final, and the explicit public on the ar and summary groups
 * changes nothing. TCMXMLParser appends ".json" to TCM_Graph to find the graph entry in a
 * container.
 */
package com.qualara.ac.tcm;

public interface Constant {

    /**
     * SINGLE_COMPONENT_ID is built from this value plus an underscore, giving "tcm_".
     * DIRECTOR_COMPONENT_ID repeats "tcm" as its own literal, so changing MODULE_ID does not
     * change the director ID.
     */
    final static String MODULE_ID = "tcm";
    final static String SINGLE_COMPONENT_ID = MODULE_ID + "_";
    final static String SINGLE_COMPONENT_DESCRIPTION = "TCM engine";
    final static String WORKER_MAPPER_COMPONENT_ID = "worker_mapper";
    final static String WORKER_MAPPER_COMPONENT_DESCRIPTION = "mapper component of TCM worker";
    final static String WORKER_REDUCER_COMPONENT_ID = "worker_reducer";
    final static String WORKER_REDUCER_COMPONENT_DESCRIPTION = "reducer component of TCM worker";
    final static String WORKER_DIRECTOR_COMPONENT_ID = "worker";
    final static String WORKER_DIRECTOR_COMPONENT_DESCRIPTION = "director component of TCM worker";
    final static String TASK_PARALLEL_MAPPER_COMPONENT_ID = "task_parallel_mapper";
    final static String TASK_PARALLEL_MAPPER_COMPONENT_DESCRIPTION = "task parallel mapper component";

    /**
     * Each group is written out as separate literals that follow one pattern: the single ID ends
     * with an underscore, the mapper and reducer IDs put "mapper" or "reducer" after it, and the
     * director ID drops the underscore. For example, "od_" goes with "od_mapper", "od_reducer" and
     * "od".
     */
    final static String RCA_COMPONENT_ID = "rca_";
    final static String RCA_COMPONENT_DESCRIPTION = "rca component of TCM engine";
    final static String RCA_MAPPER_COMPONENT_ID = "rca_mapper";
    final static String RCA_MAPPER_COMPONENT_DESCRIPTION = "mapper component of rca component of TCM engine";
    final static String RCA_REDUCER_COMPONENT_ID = "rca_reducer";
    final static String RCA_REDUCER_COMPONENT_DESCRIPTION = "reducer component of rca component of TCM engine";
    final static String RCA_DIRECTOR_COMPONENT_ID = "rca";
    final static String RCA_DIRECTOR_COMPONENT_DESCRIPTION = "director component of rca component of TCM engine";

    final static String OD_COMPONENT_ID = "od_";
    final static String OD_COMPONENT_DESCRIPTION = "od component of TCM engine";
    final static String OD_MAPPER_COMPONENT_ID = "od_mapper";
    final static String OD_MAPPER_COMPONENT_DESCRIPTION = "mapper component of od component of TCM engine";
    final static String OD_REDUCER_COMPONENT_ID = "od_reducer";
    final static String OD_REDUCER_COMPONENT_DESCRIPTION = "reducer component of od component of TCM engine";
    final static String OD_DIRECTOR_COMPONENT_ID = "od";
    final static String OD_DIRECTOR_COMPONENT_DESCRIPTION = "director component of od component of TCM engine";

    final static String SA_COMPONENT_ID = "sa_";
    final static String SA_COMPONENT_DESCRIPTION = "sa component of TCM engine";
    final static String SA_MAPPER_COMPONENT_ID = "sa_mapper";
    final static String SA_MAPPER_COMPONENT_DESCRIPTION = "mapper component of sa component of TCM engine";
    final static String SA_REDUCER_COMPONENT_ID = "sa_reducer";
    final static String SA_REDUCER_COMPONENT_DESCRIPTION = "reducer component of sa component of TCM engine";
    final static String SA_DIRECTOR_COMPONENT_ID = "sa";
    final static String SA_DIRECTOR_COMPONENT_DESCRIPTION = "director component of sa component of TCM engine";

    final static String DIRECTOR_COMPONENT_ID = "tcm";
    final static String DIRECTOR_COMPONENT_DESCRIPTION = "director component of TCM engine";

    public final static String AR_SINGLE_COMPONENT_ID = "ar_";
    public final static String AR_SINGLE_COMPONENT_DESCRIPTION = "component of TCM AR calculator";
    public final static String AR_DIRECTOR_COMPONENT_ID = "ar";
    public final static String AR_DIRECTOR_COMPONENT_DESCRIPTION = "director component of TCM AR calculator";
    public final static String AR_MAPPER_COMPONENT_ID = "ar_mapper";
    public final static String AR_MAPPER_COMPONENT_DESCRIPTION = "mapper component of TCM AR calculator";
    public final static String AR_REDUCER_COMPONENT_ID = "ar_reducer";
    public final static String AR_REDUCER_COMPONENT_DESCRIPTION = "reducer component of TCM AR calculator";

    /**
     * Unlike the other groups, the summary group defines no reducer ID.
     */
    public final static String SUMMARY_SINGLE_COMPONENT_ID = "summary_";
    public final static String SUMMARY_SINGLE_COMPONENT_DESCRIPTION = "component of TCM models summary";
    public final static String SUMMARY_DIRECTOR_COMPONENT_ID = "summary";
    public final static String SUMMARY_DIRECTOR_COMPONENT_DESCRIPTION = "director component of TCM models summary";
    public final static String SUMMARY_MAPPER_COMPONENT_ID = "summary_mapper";
    public final static String SUMMARY_MAPPER_COMPONENT_DESCRIPTION = "mapper component of TCM models summary";

    /**
     * These values are used as names of entries and fields, so changing the text of any string
     * changes what is written or looked up under it.
     */
    final static String TCM_XML = "TCMXML";
    /**
     * This is a stem, not a full entry name: TCMXMLParser appends ".json" and looks up
     * "TCMGraph.json" both to detect a TCM container and to read the graph.
     */
    final static String TCM_Graph = "TCMGraph";
    /**
     * ENTRY_NAME_PREFIX_TCM and ENTRY_NAME_PREFIX_AR hold the same text as SINGLE_COMPONENT_ID and
     * AR_SINGLE_COMPONENT_ID, but they are separate constants, so editing one leaves the other
     * unchanged.
     */
    final static String ENTRY_NAME_PREFIX_GRAP = "grap_";
    final static String ENTRY_NAME_PREFIX_MSG = "msg_";
    final static String ENTRY_NAME_PREFIX_TCM = "tcm_";
    final static String ENTRY_NAME_PREFIX_AR = "ar_";
    final static String SERIES_ID = "seriesID";
    final static String TCM_ANALYSIS = "TCMAnalysis";
    final static String ANALYSIS_SETTINGS = "analysisSettings";
    final static String SCENARIO_ANALYSIS = "scenarioAnalysis";
    final static String SCENARIO_VALUES = "scenarioValues";
    final static String STD_SUBSTITUED_TIME = "stdSubstituedTimePoints";
    final static String NON_STD_SUBSTITUED_TIME = "nonStdSubstituedTimePoints";
    final static String STD_SCENARIO_TIME = "stdScenarioTimePoints";
    final static String NON_STD_SCENARIO_TIME = "nonStdScenarioTimePoints";
    final static String RAW_VALUES = "rawValues";
    final static String LOWER_CI = "lowerCI";
    final static String UPPER_CI = "upperCI";
    final static String OUTLIER_DETECTION = "outlierDetection";
    final static String ROOT_CAUSE_ANALYSIS = "rootCauseAnalysis";
    final static String ROOT_CAUSES = "rootCauses";
    final static String OBSERVED_VALUES = "observedValues";
    final static String PREDICTED_VALUES = "predictedValues";
    final static String OUTLIER_PROBABILITIES = "outlierProbabilities";
    final static String MAPPER_INSTRUCTIONS_NAME = "mapInstructions";
    final static String MAPPER_SHAREDDATE_NAME = "mapSharedData";
    final static String PREDICTED_VALUE = "predicted";
    /**
     * These are keyword values held as upper-case text. The two TOP constants differ in the case
     * of their names only, and their values are "N" and "PCT".
     */
    final static String QUALITY_TYPE_RSQUARE = "RSQUARE";
    final static String QUALITY_TYPE_RMSPE = "RMSPE";
    final static String QUALITY_TYPE_RMSE = "RMSE";
    final static String QUALITY_TYPE_BIC = "BIC";
    final static String QUALITY_TYPE_AIC = "AIC";
    final static String TOP_TYPE_N = "N";
    final static String TOP_Type_PCT = "PCT";

}
