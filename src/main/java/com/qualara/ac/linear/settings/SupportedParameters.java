/*
 * Builds, once per class load, the table of settings the linear regression accepts, with a default
 * and either a numeric range or a list of allowed strings for each key. A static initializer fills
 * one shared ExpectParamGenerator by calling five private helpers, one per settings group.
 * getSupportedParameters then returns what that generator has collected. No method rebuilds or
 * resets the generator, so the registered set is fixed after class initialization.
 */
package com.qualara.ac.linear.settings;

import com.qualara.ac.acbase.ExpectParamGenerator;
import com.qualara.ac.acregres.SortOrderType;
import com.qualara.analyticframework.api.parameters.Parameters;

public class SupportedParameters {
	public String copyright() {
		return "Copyright Sample Analytics Ltd. 2011";
	}

	/**
	 * Shared by every caller. The final reference never changes, but its content is added to by
	 * the static block below.
	 */
	private static final ExpectParamGenerator supportParams = new ExpectParamGenerator();
	static {
		// The JVM runs this block before any static method of the class is used, so every
		// registration is done before getSupportedParameters can return.
		addFieldSettingsParams();
		addInteractionDetectionParams();
		addModelSettingsParams();
		addInferenceSettingsParams();
		addPostEstimationStatisticsParams();

	}

	/**
	 * Delegates to the shared generator on each call rather than building a new one.
	 */
	public static Parameters getSupportedParameters() {
		return supportParams.getParameters();
	}

	private static void addFieldSettingsParams() {
		supportParams.addBoolParam(ParamConstants.Param_Intercept, true);
		// List settings default to an empty array and string field settings to an empty string, so
		// each key has a registered default.
		supportParams.addStringListParam("inputFieldList", new String[0]);
		supportParams.addStringParam("targetField", "");
		supportParams.addStringParam("regressionWeightField", "");

		supportParams.addStringParam("frequencyWeightField", "");
		supportParams.addStringListParam("recordIDFieldList", new String[0]);
		supportParams.addBoolParam(ParamConstants.Param_TurnOn_FactorSortOrder, true);
		// The allowed values are the enum constant names, so the accepted strings are exactly
		// ASCENDING and DESCENDING. Renaming those enum constants changes what this setting
		// accepts.
		supportParams
				.addStringParam(ParamConstants.Param_Factor_SortOrder, SortOrderType.ASCENDING.name(), new String[] { SortOrderType.ASCENDING.name(),
						SortOrderType.DESCENDING.name() });
		
	}

	private static void addInteractionDetectionParams() {
		supportParams.addBoolParam(ParamConstants.Param_DI_DetectTwoWayInteraction, true);
		// The tolerance must lie between 1e-12 and 1.0, defaulting to 1e-6; the iteration limit
		// below must be at least 1.
		supportParams.addRealParam(ParamConstants.Param_DI_DetectInteractionTolerance, 1.0e-6, 1.0e-12, 1.0);
		supportParams.addIntParam(ParamConstants.Param_DI_DetectInteractionMaxIter, 10, 1, Integer.MAX_VALUE);
		supportParams.addRealParam(ParamConstants.Param_DI_DetectInteractionSig, 0.05, 0.0, 1.0);
		supportParams.addIntParam(ParamConstants.Param_DI_MaxParams_All_Effects, 5000, 1, Integer.MAX_VALUE);
		supportParams.addIntParam(ParamConstants.Param_DI_M1_Interaction_Effects, 100, 1, Integer.MAX_VALUE);
		supportParams.addIntParam(ParamConstants.Param_DI_M2_SelectedMain_Effects, 50, 1, Integer.MAX_VALUE);
	}

	private static void addModelSettingsParams() {
		// The seed may be any int, negative included, while the flag on the next line defaults to
		// true.
		supportParams.addIntParam(ParamConstants.Param_RandomSeed, 54752075, Integer.MIN_VALUE, Integer.MAX_VALUE);
		supportParams.addBoolParam(ParamConstants.Param_IsUseContextRandomSeed, true);
		supportParams.addBoolParam(ParamConstants.Param_IsPrecisionPartition, false);

		// A string setting takes its default first and then the array of allowed choices; here the
		// default is forward stepwise.
		supportParams.addStringParam(ParamConstants.Param_MS_VarSelectMethod, ParamConstants.Enum_MS_ForwardStepwise, new String[] {
				ParamConstants.Value_None, ParamConstants.Enum_MS_BestSubsets, ParamConstants.Enum_MS_ForwardStepwise });

		supportParams.addStringParam(ParamConstants.Param_MS_CriteriaForBestSubsets, ParamConstants.Enum_MS_AdjustedRSquare, new String[] {
				ParamConstants.Enum_MS_AdjustedRSquare, ParamConstants.Enum_MS_AICC, ParamConstants.Enum_MS_ASE });

		// This list has four choices, one more than the best subsets list above, because
		// FStatistics is allowed only here.
		supportParams.addStringParam(ParamConstants.Param_MS_CriteriaForForwardStepwise, ParamConstants.Enum_MS_AdjustedRSquare, new String[] {
				ParamConstants.Enum_MS_AdjustedRSquare, ParamConstants.Enum_MS_AICC, ParamConstants.Enum_MS_ASE, ParamConstants.Enum_MS_FStatistics });
		
		supportParams.addStringParam(ParamConstants.Param_MS_ForwardStepwiseRule, ParamConstants.Enum_MS_Single, new String[] { ParamConstants.Value_None,
				ParamConstants.Enum_MS_Single, ParamConstants.Enum_MS_SFactor, ParamConstants.Enum_MS_Containment });

		// The default PIn of 0.05 is smaller than the default POut of 0.1.
		supportParams.addRealParam(ParamConstants.Param_MS_PIn, 0.05, 0.0, 1.0, false, false);
		supportParams.addRealParam(ParamConstants.Param_MS_POut, 0.1, 0.0, 1.0, false, false);
		supportParams.addRealParam(ParamConstants.Param_MS_EffectEntryTolerance, 1.0e-4, 1.0e-12, 1.0);
		
		supportParams.addBoolParam(ParamConstants.Param_MS_UseCustomMaxSteps, false);
		// Max steps and max effects both default to 0 with a minimum of 0, paired with use-custom
		// flags that default to false.
		supportParams.addIntParam(ParamConstants.Param_MS_MaxSteps, 0, 0, Integer.MAX_VALUE);
		supportParams.addBoolParam(ParamConstants.Param_MS_UseCustomMaxEffects, false);
		supportParams.addIntParam(ParamConstants.Param_MS_MaxEffects, 0, 0, Integer.MAX_VALUE);
		supportParams.addIntParam(ParamConstants.Param_MS_MaxEffectsForAllPossibleSubset, 20, 0, Integer.MAX_VALUE);
		supportParams.addIntParam(ParamConstants.Param_MS_MaxMappersForBestSubsets, 1, 0, Integer.MAX_VALUE);
		// The number of models to export is limited to 1 through 100, defaulting to 10.
		supportParams.addIntParam(ParamConstants.Param_MS_NumOfTopN, 10, 1, 100);

	}

	private static void addInferenceSettingsParams() {
		supportParams.addRealParam(ParamConstants.Param_IS_CIn, 0.95, 0.0, 1.0);
		supportParams.addRealParam(ParamConstants.Param_IS_SigLevel, 0.05, 0.0, 1.0);
		supportParams.addBoolParam(ParamConstants.Param_IS_HomoTest, true);

		// Each of these two lists holds a single value, so the default is the only accepted
		// choice.
		supportParams.addStringParam(ParamConstants.Param_IS_ContrastType, ParamConstants.Value_None, new String[] { ParamConstants.Value_None });
		supportParams.addStringParam(ParamConstants.Param_IS_PAdjustment, ParamConstants.Enum_IS_LSD, new String[] { ParamConstants.Enum_IS_LSD });
		
		supportParams.addStringParam(ParamConstants.Param_IS_RobustEstimator, ParamConstants.Enum_IS_HC0, new String[] {ParamConstants.Enum_IS_HC0, ParamConstants.Enum_IS_HC1,
				ParamConstants.Enum_IS_HC2, ParamConstants.Enum_IS_HC3});

		supportParams.addStringParam(ParamConstants.Param_IS_EffectSizeTypeForModelEffects, ParamConstants.Value_None, new String[] {ParamConstants.Value_None, 
				ParamConstants.Enum_IS_PartialEtaSquared, ParamConstants.Enum_IS_EtaSquared, ParamConstants.Enum_IS_All});
		// Coefficients accept a shorter list of effect size types than model effects on the line
		// above; both default to Value_None.
		supportParams.addStringParam(ParamConstants.Param_IS_EffectSizeTypeForCoefficients, ParamConstants.Value_None, new String[] {ParamConstants.Value_None, 
				ParamConstants.Enum_IS_PartialEtaSquared});

	}

	private static void addPostEstimationStatisticsParams() {
		supportParams.addBoolParam(ParamConstants.Param_PE_ComputeTypeIII, true);
		// The model effects test threshold is an int from 0 upward, defaulting to 300.
		supportParams.addIntParam(ParamConstants.Param_ModelEffectsTest_Threshold, 300, 0, Integer.MAX_VALUE);
		
		supportParams.addBoolParam(ParamConstants.Param_PE_DetectUnusualCategory, true);
		supportParams.addBoolParam(ParamConstants.Param_PE_DetectInfluentialOutlier,true);
		supportParams.addBoolParam(ParamConstants.Param_PE_DiagnosticPlots, true);
		supportParams.addBoolParam(ParamConstants.Param_PE_CalculateCookDistance, true);
		supportParams.addIntParam(ParamConstants.Param_PE_NumOfExportedOutlier, 100, 0, Integer.MAX_VALUE);
		
		// The int literal 10000000 widens to long, and the allowed range is the full long range.
		supportParams.addLongParam(ParamConstants.Param_FactorsCombinations_Threshold, 10000000, Long.MIN_VALUE, Long.MAX_VALUE);
	
	}

}
