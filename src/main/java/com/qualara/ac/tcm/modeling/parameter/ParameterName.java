/*
 * Collects the string keys under which modelling settings are stored in parameter sets. They cover
 * predictor and target lists, model limits, internal job control and clustering options. As
 * interface fields, every constant is implicitly public static final.
 */
package com.qualara.ac.tcm.modeling.parameter;

/**
 * Parameter name
 */
public interface ParameterName {

    final String FIELD_SETTING = "targetPredictorList";
    final String TARGET_LIST = "targetList";
    final String TARGET_EXCLUDE_LIST = "targetExcludeList";
    final String PREDICTOR_INCLUDE_LIST = "predictorIncludeList";
    final String PREDICTOR_CANDIDATE_LIST = "predictorCandidateList";
    final String PREDICTOR_EXCLUDE_LIST = "predictorExcludeList";

    /**
     * USE_DEFAULT, VALUE and SOURCE are member names inside the MAX_LAG and
     * MAX_NUMBER_OF_PREDICTOR structs built by ParameterBuilder.
     */
    final String MAX_NUMBER_OF_PREDICTOR = "maxNumberOfPredictor";
    final String USE_DEFAULT = "useDefault";
    final String VALUE = "value";
    final String SOURCE = "source";
    final String MAX_LAG = "maxLag";
    final String EPSILON = "epsilon";
    final String EPSILON2 = "epsilon2";
    final String CONFIDENCE_LEVEL = "confidenceLevel";
    final String EXPORT_COVARIANCE_MATRIX = "exportCovarianceMatrix";
    final String MODELS_PER_JOB = "modelsPerJob";
    final String PARALLEL_MODE = "parallelMode";
    /**
     * Internal keys are wrapped in this prefix and suffix, so JOB_ID is "_ISP_jobID_ISS_", which
     * sets them apart from the plain keys.
     */
    final String INTERNAL_SETTING_PREFIX = "_ISP_";
    final String INTERNAL_SETTING_SUFFIX = "_ISS_";
    final String JOB_TYPE = INTERNAL_SETTING_PREFIX + "jobType" + INTERNAL_SETTING_SUFFIX;
    final String JOB_ID = INTERNAL_SETTING_PREFIX + "jobID" + INTERNAL_SETTING_SUFFIX;
    final String FIELD_NAME_ENCODED = INTERNAL_SETTING_PREFIX + "fieldNameEncoded" + INTERNAL_SETTING_SUFFIX;

    /**
     * Keys for the clustering options.
     */
    final String USE_CLUSTER = "useCluster";
    final String SIGLEVEL = "sigLevel";
    final String DETERMINE_CLUSTERS_NUM_METHOD = "determineClustersNumMethod";
    final String MAX_AUTO_CLUSTERS_NUM = "maxAutoClustersNum";
    final String MIN_AUTO_CLUSTERS_NUM = "minAutoClustersNum";
    final String SF_CLUSTERS_NUM = "SFClusterNum";
    final String DIST_MEASURE_METHOD = "distMeasureMethod";
    final String CLUSTER_CRITERION = "clusterCriterion";
    final String NUM_IN_A_CLUSTER = "numInACluster";
    final String REP_CASE_ONLY = "repCaseOnly";
}
