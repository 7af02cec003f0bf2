/*
 * Holds the string constants that name the PRM module's input parameters, along with the values
 * some of those parameters accept (the PARAMVAL_ prefix) and a few names for derived fields and
 * flags. PRMSettings draws on it for its distribution names and its default theta value. Every
 * field of an interface is implicitly public static final, and these are compile-time constants,
 * so users compile the literal text in; a changed string takes effect only where users are
 * recompiled.
 */
package com.qualara.ac.paramregresmodel.settings;

public interface PRMParameterNames {
	
    /*
     * The names of parameters needed in the parameters input for PRM module
     */
	public static final String PARAM_BEGIN_SURVIVAL_TIME_FIELD = "beginField";
    public static final String PARAM_END_SURVIVAL_TIME_FIELD = "endField";
    public static final String PARAM_STATUS_FIELD = "statusField";
    public static final String PARAM_STRATA_PRED_FIELDS = "strataFields";
    public static final String PARAM_FREQUENCY_FIELD = "frequencyField";
    
    /**
     * These keys have no PARAM_ prefix, so searching by that prefix misses them; the same holds
     * for CUSTOMER_FIELDS, NUM_CUTPOINTS, INTERNAL_STRATUM and IS_CACHED_RECORDS.
     */
    public static final String PREDICTOR_FIELDS = "predictorFields";
    public static final String DEFINED_STATUS = "definedStatus";
    public static final String STATUS_TREATMENT = "statusTreatment";
    public static final String STRATA_MISSING_TREATMENT = "strataMissingTreatment";
    public static final String PARAM_LEFT_TRUNC_FIELD = "truncationField";
    
    public static final String CUSTOMER_FIELDS = "customerFieldsList";
    
    public static final String NUM_CUTPOINTS = "numCutpoints";
    
    public static final String PARAM_SUBJECT_FIELD = "subjectField";
    public static final String PARAM_INTERVAL_FIELD = "intervalField";
    public static final String PARAM_INTERVAL_TREATMENT = "intervalTreatment";
    public static final String PARAM_AUTOPRM = "autoPRM";
    /**
     * Key whose accepted values are the five PARAMVAL_DIST_ constants below;
     * PRMSettings.getDistName maps its DistributionType back to the first four but never yields
     * PARAMVAL_DIST_AUTO.
     */
    public static final String PARAM_DISTRIBUTION = "distribution";
    public static final String PARAMVAL_DIST_WEIBULL = "Weibull";
    public static final String PARAMVAL_DIST_EXPONENTIAL = "Exponential";
    public static final String PARAMVAL_DIST_LOGNORMAL = "LogNormal";
    public static final String PARAMVAL_DIST_LOGLOGISTIC = "LogLogistic";
    public static final String PARAMVAL_DIST_AUTO = "Auto";
    /**
     * Key whose values are the three PARAMVAL_CRIT_DISTSEL_ constants; PRMSettings defaults its
     * Crit4DistSel to AIC.
     */
    public static final String PARAM_CRIT_DIST_SEL = "crit4DistSel";
    public static final String PARAMVAL_CRIT_DISTSEL_AIC = "AIC";
    public static final String PARAMVAL_CRIT_DISTSEL_AICC = "AICC";
    public static final String PARAMVAL_CRIT_DISTSEL_BIC = "BIC";
    public static final String PARAM_FEATURE_SEL = "featureSelection";
    public static final String PARAM_APPLY_DIAGNOSE = "applyAFTDiagnose";
    public static final String PARAM_BIN_CONTINUOUS = "binContinuous";
    
    public static final String PARAM_SIG_LEVEL_CI = "sigLevel4CI";
    public static final String PARAM_SIG_LL_RATIOTEST = "sigLevel4LLRatioTest";
    
    public static final String PARAM_APPLY_GOODNESS_OF_FIT = "applyGoodnessOfFit";
    public static final String PARAM_APPLY_STRATIFIED_AFT = "applyStratifiedAFT";
    
    public static final String PARAM_DEFAULT_SIGMA = "defaultSigma";
    /**
     * The key text is theta, not defaultTheta as the constant name suggests; its values are the
     * three PARAMVAL_THETA_ constants, and PRMSettings starts with PARAMVAL_THETA_TENPERCENT.
     */
    public static final String PARAM_DEFAULT_THETA = "theta";
    public static final String PARAMVAL_THETA_TENPERCENT = "tenPercent";
    public static final String PARAMVAL_THETA_HUNDREDPERCENT = "hundredPercent";
    public static final String PARAMVAL_THETA_ONEPERCENT = "onePercent";
    
    public static final String PARAM_INITIAL_VALUES = "initialValues";
    
    public static final String PARAM_MAX_ITERATIONS = "maxIterations";
    public static final String PARAM_CHECK_OBJFUN_CRIT = "checkObjFunCrit";
    public static final String PARAM_CHECK_PARAM_CRIT = "checkParamCrit";
    public static final String PARAM_CHECK_HESSIAN_CRIT = "checkHessianCrit";
    /**
     * Each of the three change-type keys takes PARAMVAL_INNERCRITCHANGETYPE_ABSOLUTE or
     * PARAMVAL_INNERCRITCHANGETYPE_RELATIVE; PRMSettings keeps them as CriteriaChangeType and
     * defaults all three to Absolute.
     */
    public static final String PARAM_OBJFUN_CRIT_CHANGETYPE = "objFunCriteriaChangeType";
    public static final String PARAM_PARAM_CRIT_CHANGETYPE = "paramCriteriaChangeType";
    public static final String PARAM_HESSIAN_CRIT_CHANGETYPE = "hessianCriteriaChangeType";
    public static final String PARAMVAL_INNERCRITCHANGETYPE_ABSOLUTE = "Absolute";
    public static final String PARAMVAL_INNERCRITCHANGETYPE_RELATIVE = "Relative";
    public static final String PARAM_OBJFUN_CONVER_CRIT = "objFunConverCrit";
    public static final String PARAM_PARAM_CONVER_CRIT = "paramConverCrit";
    public static final String PARAM_HESSIAN_CONVER_CRIT = "hessianConverCrit";
    public static final String PARAM_DISPLAY_ITERATION_HISTORY = "displayIterationHistory";
    public static final String PARAM_EPSILON_ABS = "epsilonAbs";
    public static final String PARAM_EPSILON_REL = "epsilonRel";
    
    public static final String PARAM_THRESHOLD_PREDICTOR_NUM = "threshold4PredictorNum";
    
    /**
     * Key whose values are the two PARAMVAL_FRAILTY_DISTRIBUTION_ constants; PRMSettings defaults
     * to FrailtyDistribution.Gamma.
     */
    public static final String PARAM_FRAILTY_DISTRIBUTION = "frailtyDistribution";
    public static final String PARAMVAL_FRAILTY_DISTRIBUTION_GAMMA = "Gamma";
    public static final String PARAMVAL_FRAILTY_DISTRIBUTION_INVERSEGAUSSIAN = "InverseGaussian";
    
    /**
     * Unlike the other keys, this key's text begins with an underscore; the three constants after
     * it are its values.
     */
    public static final String PARAM_AFT_RLT_TYPE = "_AFTRLTTTYPE";
    public static final String PARAM_AFT = "AFT";
    public static final String PARAM_RLT = "RLT";
    public static final String PARAM_RLTAFT = "RLTAFT";
    
    public static final String PARAM_EXPORT_SURVIVAL_CURVES = "exportSurvivalCurves";
    
    public static final String PARAM_OUTPUT_CURVE_POINT_NUM = "outputCurvePointNum";
    
    /**
     * The sepLine keys describe one field and replacement values per field; PRMSettings keeps the
     * chosen field as an index and the values as (index, value) pairs.
     */
    public static final String PARAM_SEP_LINE_FIELD = "sepLineField";
    public static final String PARAM_SEP_REP_FIELDS = "sepLineReplaceFields";
    public static final String PARAM_SEP_REP_FIELD_NAME = "sepLineFieldName";
    public static final String PARAM_SEP_REP_FIELD_VALUE = "sepLineFiledValue";
    public static final String PARAM_APPLY_SEP_REP = "applySepLineReplace";
    
    public static final String PARAM_FEATURE_SEL_FINISHED = "featureSelFinished";
    
    /**
     * The four PMML name keys match the four namePMML fields in PRMSettings, which start as empty
     * strings.
     */
    public static final String PARAM_NAME_PMML_TIME = "namePMMLTime";
    public static final String PARAM_NAME_PMML_SURVIVAL = "namePMMLSurvival";
    public static final String PARAM_NAME_PMML_HAZARD = "namePMMLHazard";
    public static final String PARAM_NAME_PMML_CUMULATIVE_HAZARD = "namePMMLCumulativeHazard";
    
    /*
	 * The names of derived fields in working dataset
	 */
	public static final String INTERNAL_STRATUM = "_stratum";
	
    /**
     * The key text matches the name of PRMSettings.isCachedRecords, the getter of a flag that
     * starts false.
     */
    public static final String IS_CACHED_RECORDS = "isCachedRecords";
}
