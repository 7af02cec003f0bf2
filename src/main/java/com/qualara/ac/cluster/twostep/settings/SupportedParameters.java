/*
 * Builds, once per class load, the catalogue of parameters that two-step clustering accepts, with
 * their defaults and limits. A static ExpectParamGenerator is filled by six helper methods that
 * run from the static initializer, grouped the same way as the readers in SettingParser.
 * getSupportedParameters hands out the generator's Parameters. The defaults registered here are
 * the values SettingParser sees when a caller supplies nothing, so changing them changes parsing
 * outcomes such as the cluster range check and the subcluster check.
 */
package com.qualara.ac.cluster.twostep.settings;

import com.qualara.ac.acbase.ExpectParamGenerator;
import com.qualara.analyticframework.api.parameters.Parameters;

public class SupportedParameters {
    public String copyright() {
        return "Copyright Sample Vendor 2011";
    }

    /**
     * Shared by all callers and filled only in the static block, so its contents are fixed before
     * getSupportedParameters can run.
     */
    private static final ExpectParamGenerator supportParams = new ExpectParamGenerator();

    static {
        // Helpers run in a fixed sequence during class initialization; an exception thrown here
        // would make the class fail to initialize.
        addFieldSettingsParams();
        addCFTreeBuildingParams();
        addModelEvaluationParams();
        addClusterNumParams();
        addFeatureFelteringParams();
        addDisClusteringParams();
    }

    public static Parameters getSupportedParameters() {
        return supportParams.getParameters();
    }

    //field settings
    private static void addFieldSettingsParams() {
        // Both field lists default to empty arrays, so no fields are selected or standardized
        // unless a caller lists them.
        supportParams.addStringListParam("inputFieldList", new String[] {});
        supportParams.addStringListParam(ParamTags.STANDARDIZE_FIELD_LIST, new String[] {});
    }

    private static void addCFTreeBuildingParams() {
        // Main memory defaults to 512 with a lower limit of 64; SettingParser derives the split
        // and outlier spaces from it when those are zero or negative.
        supportParams.addLongParam(ParamTags.MAIN_MEMORY, 512, 64, Long.MAX_VALUE,
                true, false);
        supportParams.addBoolParam(ParamTags.DELAYED_SPLIT, true);
        // The defaults of 0.1 and 0.2 are positive, so with defaults SettingParser keeps them
        // instead of deriving space from main memory.
        supportParams.addRealParam(ParamTags.SPACE4DELAYED_SPLIT, 0.1, 0.0, 0.3,
                false, true);
        supportParams.addBoolParam(ParamTags.OUTLIER_HANDLING, true);
        supportParams.addRealParam(ParamTags.SPACE4OUTLIERS, 0.2, 0.0, 0.3,
                false, true);
        supportParams.addIntParam(ParamTags.OUTLIER_DEF, 10, 2, Integer.MAX_VALUE,
                true, false);

        // Choice parameters list their allowed strings explicitly, built from the enum names in
        // ParamTags.
        supportParams.addStringParam(ParamTags.DIST_MEASURE, ParamTags.DIST_MEASURE_LOGLIKELIHOOD,
                new String[] {ParamTags.DIST_MEASURE_LOGLIKELIHOOD, ParamTags.DIST_MEASURE_EUCLIDEAN});

        supportParams.addRealParam(ParamTags.INIT_THRESHOLD, 0.0, 0.0, Double.MAX_VALUE,
                true, false);
        supportParams.addIntParam(ParamTags.MAX_ENT_NON_LEAF, 8, 0, Integer.MAX_VALUE,
                false, false);
        supportParams.addIntParam(ParamTags.MAX_ENT_LEAF, 8, 1, Integer.MAX_VALUE,
                false, false);
        supportParams.addIntParam(ParamTags.MAX_TREE_HEIGHT, 3, 0, Integer.MAX_VALUE,
                false, false);
        // The lower bound Double.MIN_VALUE is the smallest positive double, so zero is excluded.
        supportParams.addRealParam(ParamTags.CONSTANT_DELTAK, 0.01, Double.MIN_VALUE, Double.MAX_VALUE,
                false, false);
    }

    private static void addModelEvaluationParams() {
        supportParams.addStringParam(ParamTags.CRITERION, ParamTags.CRITERION_BIC,
                new String[] {ParamTags.CRITERION_BIC, ParamTags.CRITERION_AIC});

        supportParams.addStringParam(ParamTags.FEATURE_IMPO_METHOD, ParamTags.FEATURE_IMPO_METHOD_CRITERION,
                new String[] {ParamTags.FEATURE_IMPO_METHOD_CRITERION, ParamTags.FEATURE_IMPO_METHOD_EFFECTSIZE});

        supportParams.addRealParam(ParamTags.SIG_LEVEL, 0.05, 0.0, 1.0,
                false, false);
    }

    private static void addClusterNumParams() {
        supportParams.addBoolParam(ParamTags.AUTO_CLUSTERING, true);
        // Defaults to MINIMUM among the four method names.
        supportParams.addStringParam(ParamTags.AUTO_CLUSTERING_METHOD, ParamTags.AUTO_CLUSTERING_MINIMUM,
        	new String[] {ParamTags.AUTO_CLUSTERING_CRITERION, ParamTags.AUTO_CLUSTERING_DISTANCEJUMP,
        	ParamTags.AUTO_CLUSTERING_MAXIMUM, ParamTags.AUTO_CLUSTERING_MINIMUM});
        // The defaults of 15 and 2 satisfy the maximum-not-below-minimum check in SettingParser.
        supportParams.addLongParam(ParamTags.MAX_CLUSTER_NUM, 15, 1,Long.MAX_VALUE, false, false);
        supportParams.addLongParam(ParamTags.MIN_CLUSTER_NUM, 2, 1, Long.MAX_VALUE, false, false);
        supportParams.addLongParam(ParamTags.FIXED_CLUSTER_NUM, 5, 1, Long.MAX_VALUE, false, false);
        supportParams.addStringParam(ParamTags.CLUSTER_LABEL, ClusterLabel.STRING.name(),
        	new String[] {ClusterLabel.STRING.name(), ClusterLabel.NUMBER.name()});
        // The default "cluster" matches the fallback SettingParser applies when the prefix is
        // empty.
        supportParams.addStringParam(ParamTags.CLUSTER_LABEL_STRING, "cluster");
    }

    private static void addFeatureFelteringParams() {
        supportParams.addBoolParam(ParamTags.FEATURE_FILTERING, true);
        supportParams.addBoolParam(ParamTags.ADAPTIVE_FEATURE_SELECTION, true);
        supportParams.addIntParam(ParamTags.DISCARD_FEATURE_NUMBER, 1, 0, Integer.MAX_VALUE,
                false, false);
        supportParams.addRealParam(ParamTags.MIN_FREQUENCY, 0.5, 0.0, 1.0,
                false, false);
        supportParams.addRealParam(ParamTags.FEATURE_MIS_PERCENT, 0.7, 0.0, 1.0,
                true, true);
        supportParams.addRealParam(ParamTags.ONE_CATEGORY_LARGE_PERCENT, 0.95, 0.0, 1.0,
                false, false);
        // Default limit of 24 categories, used by validateVars only while feature filtering is on.
        supportParams.addIntParam(ParamTags.EXCLUDE_NUM_CATEGORIES, 24, 1, Integer.MAX_VALUE,
                true, false);
        supportParams.addRealParam(ParamTags.COEF_RANGE, 0.05, 0.0, 1.0,
                true, true);
    }

    private static void addDisClusteringParams() {
        // The defaults 500, 50000 and 5000 pass validateSettings, since 500 does not exceed either
        // limit.
        supportParams.addLongParam(ParamTags.MIN_SUBCLUSTERS, 500, 0, Long.MAX_VALUE,
                false, false);
        supportParams.addLongParam(ParamTags.MAX_DATA_POINTS_CF_HAC, 50000, 0, Long.MAX_VALUE,
                false, false);
        supportParams.addLongParam(ParamTags.MAX_DATA_POINTS_MATRIX_HAC, 5000, 0, Long.MAX_VALUE,
                false, false);
        supportParams.addRealParam(ParamTags.TOP_PERCENT_OUTLIERS, 0.05, 0.0, 1.0,
                true, true);
        supportParams.addLongParam(ParamTags.EXTREME_OUTLIER_CLUSTERS, 20, 0, Long.MAX_VALUE,
                false, false);
        // The lower bound is one above Integer.MIN_VALUE; the default seed 123456 is used because
        // useRandomSeed also defaults to true.
        supportParams.addIntParam("randomSeed", 123456, -2147483647, Integer.MAX_VALUE,
                false, false);
        supportParams.addBoolParam(ParamTags.USE_RANDOM_SEED, true);
    }

}
