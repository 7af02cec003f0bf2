package com.qualara.ac.paramdistfit.settings;

/**
 * ParamDistFit parameter names.
 *
 */
public interface PDFParameterNames {

    /**
     * Field that indicates the beginning of the interval for survival times.
     */
    public static final String PARAM_BEGIN_SURVIVAL_TIME_FIELD = "beginField";

    /**
     * Field that indicates the end of the interval for survival times.
     */
    public static final String PARAM_END_SURVIVAL_TIME_FIELD = "endField";

    /**
     * Status field.
     */
    public static final String PARAM_STATUS_FIELD = "statusField";

    /**
     * Categorical field that defines groups.
     */
    public static final String PARAM_GROUP_FIELDS = "groupFields";

    /**
     * Field of frequencies corresponding to the observation.
     */
    public static final String PARAM_FREQUENCY_FIELD = "frequencyField";

    /**
     * Field of truncation times corresponding to the observation.
     */
    public static final String PARAM_LEFT_TRUNC_FIELD = "truncationField";

    /**
     * Defined status values.
     */
    public static final String PARAM_DEFINED_STATUS = "definedStatus";

    /**
     * Treatment of status values.
     */
    public static final String PARAM_STATUS_TREATMENT = "statusTreatment";

    /**
     * Whether to treat missing fields in group as another group.
     */
    public static final String PARAM_GROUP_MISSING_TREATMENT
        = "groupMissingTreatment";

    /**
     * Maximum number of observed times.
     */
    public final static String PARAM_MAX_NUM_OBSERVED_TIMES
        = "maxNumObservedTimes";

    /** Distribution chosen to fit to the data. */
    public static final String PARAM_DISTRIBUTION = "Distribution";

    /** Weibull distribution string value. */
    public static final String PARAMVAL_DIST_WEIBULL = "Weibull";

    /**
     * Exponential distribution string value.
     */
    public static final String PARAMVAL_DIST_EXPONENTIAL = "Exponential";

    /**
     * Lognormal distribution string value.
     */
    public static final String PARAMVAL_DIST_LOGNORMAL = "LogNormal";

    /**
     * LogLogistic distribution string value.
     */
    public static final String PARAMVAL_DIST_LOGLOGISTIC = "LogLogistic";

    /**
     * Automatic distribution string value.
     */
    public static final String PARAMVAL_DIST_AUTO = "Auto";

    /** Parameter estimation method. */
    public static final String PARAM_PARAM_EST_METHOD
        = "parameterEstimationMethod";

    /**
     * MLE string value.
     */
    public static final String PARAMVAL_PARAM_EST_METHOD_MLE = "MLE";

    /**
     * MRR string value.
     */
    public static final String PARAMVAL_PARAM_EST_METHOD_MRR = "MRR";

    /**
     * Method to obtain median rank.
     */
    public static final String PARAM_METHOD_OBTAIN_MEDIAN_RANK
        = "methodToObtainMedianRank";

    /**
     * Beta F distribution string value.
     *
     */
    public static final String PARAMVAL_METHOD_OBTAIN_MEDIAN_RANK_BETA_F_DIST
      = "BetaFDistribution";

    /**
     * Bernard Estimates string value.
     */
    public static final String PARAMVAL_METHOD_OBTAIN_MEDIAN_RANK_BERNARD
      = "Bernard";

    /**
     * Median rank estimation method.
     */
    public static final String PARAM_MEDIAN_RANK_ESTIMATION
        = "medianRankEstimation";

    /**
     * Rank Regression on Y string value.
     */
    public static final String PARAMVAL_MEDIAN_RANK_ESTIMATION_RRY  = "RRY";

    /**
     * Rank Regression on X string value.
     */
    public static final String PARAMVAL_MEDIAN_RANK_ESTIMATION_RRX  = "RRX";

    /** Stopping tolerance for ReliaSoft. */
    public static final String PARAM_STOP_TOL_RELIASOFT = "stopTol4ReliaSoft";

    /** Significance level for goodness of fit. */
    public static final String PARMA_SIG_LEVEL_GOODNESS = "sigLevel4Goodness";

    /**
     * Maximum number of iterations.
     */
    public static final String PARMA_MAXITERATIONS = "maxIterations";

    /**
     * Convergence value of estimated parameters for MLE.
     */
    public static final String PARMA_PARAMCONV_MLE = "paramConvMLE";

    /**
     * Convergence value of objective functions for MLE.
     */
    public static final String PARMA_OBJCONV_MLE = "objConvMLE";

    /**
     * Convergence value of Hessian for MLE.
     */
    public static final String PARMA_HESSCONV_MLE = "hessConvMLE";

    /**
     * Flag of convergence of parameters.
     * true: relative;
     * false: absolute;
     */
    public static final String PARMA_IS_RELATIVE_PARAM = "isRelativeParam";

    /**
     * Flag of convergence of objective functions.
     * true: relative;
     * false: absolute;
     */
    public static final String PARMA_IS_RELATIVE_OBJ_FUN = "isRelativeObjFun";

    /**
     * Flag of convergence of Hessian.
     * true: relative;
     * false: absolute;
     */
    public static final String PARMA_IS_RELATIVE_HESS = "isRelativeHess";

    /**
     * Initial values for parameters.
     */
    public static final String PARMA_INITIALVALUES = "initialValues";

    /**
     * Model selection criterion.
     */
    public static final String PARMA_MODELSELECTIONCRITERION
        = "modelSelectionCriterion";

    /**
     * Confidence level.
     */
    public static final String PARAM_CONF_LEVEL = "confLevel";

    /**
     * Export probability density function.
     */
    public static final String PARAM_EXPORT_PROBABILITY_DENSITY_FUN
        = "exportProbabilityDensityFun";

    /**
     * Export cumulative distribution function.
     */
    public static final String PARAM_EXPORT_CUMULATIVE_DISTRIBUTION_FUN
        = "exportCumulativeDistributionFun";

    /**
     * Export survivor function.
     */
    public static final String PARAM_EXPORT_SURVIVOR_FUN
        = "exportSurvivorFunction";

    /**
     * Export hazard function.
     */
    public static final String PARAM_EXPORT_HAZARD_FUN = "exportHazardFun";

    /**
     * Export regression plot.
     */
    public static final String PARAM_EXPORT_REGRESSION_PLOT
        = "exportRegressionPlot";

    /**
     * Export median rank regression plot.
     */
    public static final String PARAM_EXPORT_MEDIA_RANK_PLOT
        = "exportMedianRankRegPlot";

    /**
     * Export Goodness of fit.
     */
    public static final String PARAM_EXPORT_GOODNESS_OF_FIT
        = "computeGoodnessOfFit";

    /**
     * Compare Groups.
     */
    public static final String PARAM_COMPARE_GROUPS
          = "computeGroupComparison";

    /** Max Groups For Comparison. */
    public static final String PARAM_MAXGROUPSFORCOMPARISON
        = "maxGroupsForComparison";

    /**
     * Time attribute name for PMML.
     */
    public static final String PARAM_NAME_PMML_TIME = "namePMMLTime";

    /**
     * Survival attribute name for PMML.
     */
    public static final String PARAM_NAME_PMML_SURVIVAL = "namePMMLSurvival";

    /**
     * Hazard rate attribute name for PMML.
     */
    public static final String PARAM_NAME_PMML_HAZARD_RATE
        = "namePMMLHazardRate";

    /**
     * Cumulative hazard attribute name for PMML.
     */
    public static final String PARAM_NAME_PMML_CUMULATIVE_HAZARD
        = "namePMMLCumulativeHazard";

}
