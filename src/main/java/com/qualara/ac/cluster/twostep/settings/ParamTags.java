/*
 * Defines the string keys under which the two-step clustering settings are stored in a Parameters
 * object, along with the accepted string values for the settings that choose between options.
 * SupportedParameters registers each key with a default and bounds, and SettingParser reads the
 * same keys back into a TwoStepSettings. Both sides must use these constants for a value to reach
 * the model. The option values are taken from the name() of the matching enum constants, so the
 * accepted strings are tied to the enum constant names.
 */
package com.qualara.ac.cluster.twostep.settings;

public interface ParamTags {
    /**
     * Optional list of field names. SettingParser reads it only when present and keeps just the
     * fields that are still continuous inputs with a known mean and standard deviation.
     */
    public final static String STANDARDIZE_FIELD_LIST = "standardizeFieldList";
    
    
    /**
     * Memory budget read as a long. When the delayed-split or outlier space is zero or negative,
     * SettingParser derives that space from this value.
     */
    public final static String MAIN_MEMORY            = "mainMem";
    public final static String DELAYED_SPLIT          = "delayedSplit";
    public final static String SPACE4DELAYED_SPLIT    = "space4DelayedSplit";
    public final static String OUTLIER_HANDLING       = "outlierHandling";
    public final static String SPACE4OUTLIERS         = "space4Outliers";
    public final static String OUTLIER_DEF            = "outlierDef";
    
    public final static String DIST_MEASURE           = "distMeasure";
    /**
     * Initialized from an enum name() call, so unlike the literal keys this is not a compile-time
     * constant and cannot be used as a switch case label. Renaming the enum constant changes the
     * accepted string.
     */
    public final static String DIST_MEASURE_LOGLIKELIHOOD = DistMeasure.LOGLIKELIHOOD.name();
    public final static String DIST_MEASURE_EUCLIDEAN = DistMeasure.EUCLIDEAN.name();
    
    public final static String INIT_THRESHOLD         = "initThreshold";
    public final static String MAX_ENT_NON_LEAF       = "maxEntNonLeaf";
    public final static String MAX_ENT_LEAF           = "maxEntLeaf";
    public final static String MAX_TREE_HEIGHT        = "maxTreeHeight";
    public final static String CONSTANT_DELTAK        = "constantDeltaK";
    
    public final static String CRITERION              = "criterion";
    public final static String CRITERION_BIC          = Criterion.BIC.name();
    public final static String CRITERION_AIC          = Criterion.AIC.name();
    
    public final static String FEATURE_IMPO_METHOD    = "featureImpoMethod";
    public final static String FEATURE_IMPO_METHOD_CRITERION = FeatureImpoMethod.CRITERION.name();
    public final static String FEATURE_IMPO_METHOD_EFFECTSIZE = FeatureImpoMethod.EFFECTSIZE.name();
    
    public final static String SIG_LEVEL              = "significance";
    
    public final static String AUTO_CLUSTERING        = "autoClustering";
    public final static String AUTO_CLUSTERING_METHOD = "autoClusteringMethod";
    /**
     * The four auto-clustering method values mirror the AutoClusteringMethod constant names, and
     * SupportedParameters registers MINIMUM as the default.
     */
    public final static String AUTO_CLUSTERING_CRITERION = AutoClusteringMethod.CRITERION.name();
    public final static String AUTO_CLUSTERING_DISTANCEJUMP = AutoClusteringMethod.DISTANCEJUMP.name();
    public final static String AUTO_CLUSTERING_MAXIMUM = AutoClusteringMethod.MAXIMUM.name();
    public final static String AUTO_CLUSTERING_MINIMUM = AutoClusteringMethod.MINIMUM.name();
    /**
     * The maximum and minimum are read only when autoClustering is true; otherwise
     * FIXED_CLUSTER_NUM is read instead.
     */
    public final static String MAX_CLUSTER_NUM        = "maxClusterNum";
    public final static String MIN_CLUSTER_NUM        = "minClusterNum";
    public final static String FIXED_CLUSTER_NUM      = "fixedClusterNum";
    
    public final static String CLUSTER_LABEL         = "clusterLabel";
    /**
     * The key text differs from the constant name. The prefix is read only when the label type is
     * STRING.
     */
    public final static String CLUSTER_LABEL_STRING         = "clusterLabelStrPrefix";

    public final static String FEATURE_FILTERING         = "featureFiltering";
    public final static String ADAPTIVE_FEATURE_SELECTION = "adaptiveFeatureSelection";
    public final static String DISCARD_FEATURE_NUMBER = "discardFeatureNumber";
    public final static String MIN_FREQUENCY           = "minFrequency";
    public final static String FEATURE_MIS_PERCENT    = "featureMisPercent";
    public final static String ONE_CATEGORY_LARGE_PERCENT = "oneCategoryLargePercent";
    /**
     * Categorical inputs with more categories than this value are filtered out, but only while
     * featureFiltering is on.
     */
    public final static String EXCLUDE_NUM_CATEGORIES = "excludeNumCategories";
    public final static String EXT_IMBAL_BOUND     = "extImbalBound";
    public final static String EXT_FREQ_BOUND      = "extFreqBound";
    public final static String COEF_RANGE          = "coefRange";
    
    public final static String MIN_SUBCLUSTERS     = "minSubClusters";
    public final static String MAX_DATA_POINTS_CF_HAC     = "maxDataPointsCFHAC";
    public final static String MAX_DATA_POINTS_MATRIX_HAC = "maxDataPointsMatrixHAC";
    public final static String TOP_PERCENT_OUTLIERS = "topPercentOutliers";
    public final static String EXTREME_OUTLIER_CLUSTERS = "extremeOutlierClusters";
    public final static String USE_RANDOM_SEED     = "useRandomSeed";
    
    public final static String PARAM_JOB_NAME = "jobName";
    public final static String ENUM_UNKNOWN = "unknown";
    public final static String ENUM_FEATURE_SELECTION = "featureSelection";
    public final static String ENUM_DISTRIBUTED_CLUSTERING = "distributedClustering";
    
    public final static String PARAM_TASKID = "taskID";
    public final static String PARAM_TOTAL_BLOCKS = "totalBlocks";
    /**
     * Fallback seed, read only when useRandomSeed is false and this key is present.
     */
    public final static String PARAM_CONTEXT_RANDOM_SEED = "contextRandomSeed";

}
