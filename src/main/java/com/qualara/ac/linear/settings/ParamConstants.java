/*
 * Defines the string keys under which the linear regression settings are looked up, and the string
 * values that enumerated settings accept. Names starting Param_ are setting keys, and names
 * starting Enum_ or Value_ are choices for them. SupportedParameters registers keys from here with
 * their defaults, ranges and allowed choices. Callers pass the key strings in, so changing a
 * string changes the external setting name, while renaming a Java constant does not.
 */
package com.qualara.ac.linear.settings;

/**
 * Constants declared in an interface are implicitly public, static and final, so the explicit
 * modifiers below add nothing. Any class can read them as ParamConstants.X or inherit them by
 * implementing the interface.
 */
public interface ParamConstants {

	//field parameters
	public static final String Param_Disable_MessageXML = "disableMessageXML";
	/**
	 * Several settings accept Value_None as a choice: variable selection method, forward stepwise
	 * rule, contrast type and both effect size types. For the last three it is also the registered
	 * default.
	 */
	public static final String Value_None = "none";
	public static final String Param_Intercept = "intercept";
	/**
	 * Accepts the names of SortOrderType constants rather than strings defined here, with
	 * ascending as the default; the switch on the next line is on by default.
	 */
	public static final String Param_Factor_SortOrder = "factorSortOrder";
	public static final String Param_TurnOn_FactorSortOrder = "turnOnFactorSortOrder";
	
	
	//detect Interaction parameters
	public static final String Param_DI_DetectTwoWayInteraction = "detectTwoWayInteraction";
	public static final String Param_DI_DetectInteractionTolerance = "detectInteractionTolerance";
	public static final String Param_DI_DetectInteractionMaxIter = "detectInteractionMaxIter";
	public static final String Param_DI_DetectInteractionSig = "detectInteractionSig";
	public static final String Param_DI_MaxParams_All_Effects = "maxParamsAllEffects";
	public static final String Param_DI_M1_Interaction_Effects = "m1InteractionEffects";
	public static final String Param_DI_M2_SelectedMain_Effects = "m2SelectedMainEffects";
	public static final String Param_DI_MaxReportsMemInMapper= "maxReportsMemInMapper";

	//Model Settigs
	// model building
	public static final String Param_MS_VarSelectMethod = "varSelectionMethod";
	/**
	 * Choices for Param_MS_VarSelectMethod, which also accepts Value_None; forward stepwise is the
	 * registered default.
	 */
	public static final String Enum_MS_BestSubsets = "bestSubsets";
	public static final String Enum_MS_ForwardStepwise = "forwardStepwise";

	/**
	 * Both selection methods accept these criteria, with adjusted R-square as the default for
	 * each. FStatistics is the exception: only forward stepwise accepts it, not best subsets.
	 */
	public static final String Enum_MS_AdjustedRSquare = "adjustedRSquare";
	public static final String Enum_MS_AICC = "AICC";
	public static final String Enum_MS_ASE = "ASE";
	public static final String Enum_MS_FStatistics = "FStatistics";

	public static final String Param_MS_CriteriaForBestSubsets = "criteriaForBestSubsets";
	public static final String Param_MS_CriteriaForForwardStepwise = "criteriaForForwardStepwise";
	public static final String Param_MS_ForwardStepwiseRule = "forwardStepwiseRule";
	/**
	 * Choices for Param_MS_ForwardStepwiseRule, where single is the default and Value_None is also
	 * accepted.
	 */
	public static final String Enum_MS_Single = "single";
	public static final String Enum_MS_SFactor = "sFactor";
	public static final String Enum_MS_Containment = "containment";
	/**
	 * PIn defaults to 0.05 and POut to 0.1, both limited to the interval 0 to 1.
	 */
	public static final String Param_MS_PIn = "PIn";
	public static final String Param_MS_POut = "POut";
	public static final String Param_MS_EffectEntryTolerance = "effectEntryTolerance";

	public static final String Param_MS_UseCustomMaxSteps = "useCustomMaxSteps";
	public static final String Param_MS_MaxSteps = "maxSteps";
	public static final String Param_MS_UseCustomMaxEffects = "useCustomMaxEffects";
	public static final String Param_MS_MaxEffects = "maxEffects";
	public static final String Param_MS_MaxEffectsForAllPossibleSubset = "maxEffectsForAllPossibleSubset";
	public static final String Param_MS_NumOfTopN = "numOfModelsToExport";
	public static final String Param_MS_MaxMappersForBestSubsets = "maxMappersForBestSubsets";

	// Inference Settings parameters
	public static final String Param_IS_CIn = "CIn";
	
	public static final String Param_IS_ContrastType = "contrastType";
	public static final String Param_IS_PAdjustment = "pAdjustment";
	/**
	 * LSD is the only allowed value for Param_IS_PAdjustment, just as Value_None is the only one
	 * for Param_IS_ContrastType.
	 */
	public static final String Enum_IS_LSD = "LSD";
	
	public static final String Param_IS_HomoTest = "homoTest";
	public static final String Param_IS_SigLevel = "sigLevel";
	
	public static final String Param_IS_RobustEstimator = "robustEstimator";
	/**
	 * Choices for Param_IS_RobustEstimator; HC0 is the default.
	 */
	public static final String Enum_IS_HC0 = "HC0";
	public static final String Enum_IS_HC1 = "HC1";
	public static final String Enum_IS_HC2 = "HC2";
	public static final String Enum_IS_HC3 = "HC3";
	
	public static final String Param_IS_EffectSizeTypeForModelEffects = "effectSizeTypeForModelEffects";
	public static final String Param_IS_EffectSizeTypeForCoefficients = "effectSizeTypeForCoefficients";
	
	/**
	 * The model effects setting accepts all three of these plus Value_None, while the coefficients
	 * setting accepts only PartialEtaSquared or Value_None.
	 */
	public static final String Enum_IS_PartialEtaSquared = "PartialEtaSquared";
	public static final String Enum_IS_EtaSquared = "EtaSquared";
	public static final String Enum_IS_All = "All";
	
	public static final String Param_PE_ComputeTypeIII = "computeTypeIII";
	public static final String Param_PE_DetectUnusualCategory = "detectUnusualCategory";
	public static final String Param_PE_DetectInfluentialOutlier = "detectInfluentialOutlier";
	public static final String Param_PE_NumOfExportedOutlier = "numOfExportedOutlier";

	public static final String Param_PE_DiagnosticPlots = "diagnosticPlots";
	public static final String Param_PE_CalculateCookDistance = "calculateCookDistance";
	
	public static final String Param_JobMode = "jobMode";
	/**
	 * Values for Param_JobMode. The string of Enum_JOB_PreModelEffectsTest is spelled
	 * preModeEffectsTest, so comparisons should use the constant rather than a retyped name.
	 */
	public static final String Enum_JOB_SelectSignMainEffects = "selectSignMainEffects";
	public static final String Enum_JOB_PreModelEffectsTest = "preModeEffectsTest";
	public static final String Enum_JOB_DetectInteraction = "detectInteraction";
	public static final String Enum_JOB_ComputeCorrelation = "computeCorrelation";
	public static final String Enum_JOB_BestSubset = "bestSubset";
	public static final String Enum_JOB_PostModelEffectsTest = "postModelEffectsTest";
	public static final String Enum_JOB_ScoringDataPass = "scoringDataPass";
	
	public static final String Param_MaxMapCapacity = "maxMapCapacity";
	public static final String Param_MaxReduceCapacity = "maxReduceCapacity";
	
	public static final String Param_TaskID = "taskID";
	public static final String Param_RandomSeed = "randomSeed";
	public static final String Param_ContextRandomSeed = "contextRandomSeed";
	public static final String Param_IsUseContextRandomSeed = "isUseContextRandomSeed";
	public static final String Param_IsPrecisionPartition = "isPrecisionPartition";
	
	public static final String Param_FreqWeightSum = "freqWeightSum";
	public static final String Param_IsHybridSearching= "isHybridSearching";
	
	/**
	 * SupportedParameters registers the model effects test threshold as an int defaulting to 300,
	 * and the factor combinations threshold as a long defaulting to 10000000.
	 */
	public static final String Param_CookDistanceOuterlier_Threshold = "cookDistanceOuterlierThreshold";
	public static final String Param_StudentizedDeleteResidual_Threshold = "studentizedDeleteResidualThreshold";
	public static final String Param_ModelEffectsTest_Threshold = "modelEffectsTestThreshold";
	public static final String Param_FactorsCombinations_Threshold = "factorsCombinationsThreshold";
	
	
}
