/*
 * Defines the string keys that score settings are looked up by, plus some accepted value words and
 * a few numeric defaults and bounds, all as shared constants. ScoreSettings imports them
 * statically, passes each key to a ParamParser built over a Parameters object, and stores the
 * answer in a matching field. Some constants are keys, others are values a key may carry, such as
 * the confidence bases, basket checks and sort directions. Each trailing $NON-NLS-1$ marker tells
 * Eclipse tooling that the literal is not text for translation.
 */
package com.qualara.ac.acpmml.settings;

/**
 * This interface defines the tags and their values for Score Settings.
 */

public interface ScoreSettingTags {

    /**
     * ScoreSettings reads the keys from here through isReferenceModel with getBool whether or not
     * they are present, except isOutputIntNodeId. For these keys the parser's answer for a missing
     * key replaces the field's initial value.
     */
    public static final String Param_IsOutputInputData = "isOutputInputData"; //$NON-NLS-1$
    public static final String Param_IsOutputContainer = "isOutputContainer"; //$NON-NLS-1$
    public static final String Param_IsModelCapabilities = "isModelCapabilities"; //$NON-NLS-1$
    public static final String Param_IsOutputAll = "isOutputAll"; //$NON-NLS-1$
    public static final String Param_IsPrediction = "isPrediction"; //$NON-NLS-1$
    public static final String Param_IsProbability = "isProbability"; //$NON-NLS-1$
    public static final String Param_IsProbabilityCategory = "isProbabilityCategory"; //$NON-NLS-1$
    public static final String Param_IsConfidence = "isConfidence"; //$NON-NLS-1$
    public static final String Param_IsStandardDeviation = "isStandardDeviation"; //$NON-NLS-1$
    public static final String Param_IsPropensity = "isPropensity"; //$NON-NLS-1$
    public static final String Param_IsRawPropensity = "isRawPropensity"; //$NON-NLS-1$
    public static final String Param_IsNodeID = "isNodeID"; //$NON-NLS-1$
	/**
	 * Unlike its neighbours, this key is read only when present, so the matching flag keeps false
	 * otherwise.
	 */
	public static final String Param_IsOutputIntNodeId = "isOutputIntNodeId";  //$NON-NLS-1$
	public static final String Param_IsCumHazard = "isCumHazard"; //$NON-NLS-1$
    public static final String Param_IsNeighbor = "isNeighbor"; //$NON-NLS-1$
    public static final String Param_IsDistance = "isDistance"; //$NON-NLS-1$
    public static final String Param_IsOthers = "isOthers"; //$NON-NLS-1$
    public static final String Param_IsEnsemble = "isEnsemble"; //$NON-NLS-1$
    public static final String Param_IsBaseModels = "isBaseModels"; //$NON-NLS-1$
    public static final String Param_IsReferenceModel = "isReferenceModel"; //$NON-NLS-1$
    public static final String Param_IsCaseLabel = "isCaseLabel"; //$NON-NLS-1$
    /**
     * Both counts are read with getInt unconditionally, so the field defaults of 3 and 25 hold
     * only for a ScoreSettings built without Parameters.
     */
    public static final String Param_MaxPredictions = "maxPredictions"; //$NON-NLS-1$
    public static final String Param_MaxCategories = "maxCategories"; //$NON-NLS-1$
    /**
     * Key whose value is one of the two words below; ScoreSettings turns it into a
     * ConfidencePolicy through fromString, and it is always read.
     */
    public static final String Param_ConfidenceBasedOn = "confidenceBasedOn"; //$NON-NLS-1$
    public static final String Param_Val_OnProbability = "onProbability"; //$NON-NLS-1$
    public static final String Param_Val_OnIncrease = "onIncrease"; //$NON-NLS-1$
    public static final String[] Param_ConfidenceBasedOn_Vals_List = {Param_Val_OnProbability, Param_Val_OnIncrease};
    /**
     * Read only when present; otherwise the confidence level stays at 0.05.
     */
    public static final String Param_ConfidenceLevel = "confidenceLevel"; //$NON-NLS-1$
    /**
     * The key text is futureTimeSteps, not the constant's name; when it is absent the step count
     * stays at Integer.MAX_VALUE.
     */
    public static final String Param_STEM_H = "futureTimeSteps"; //$NON-NLS-1$
    public static final String Param_STEM_TurnOff_Intervals = "turnOffIntervals"; //$NON-NLS-1$
    /**
     * Both Kohonen keys are optional, and their flags start true, so a missing key leaves that
     * flag on.
     */
    public static final String Param_KohonenX = "isKohonenX"; //$NON-NLS-1$
    public static final String Param_KohonenY = "isKohonenY"; //$NON-NLS-1$
    /**
     * All anomaly-detection keys are optional; the score-method string is mapped through
     * AdScoreMethodType.fromString, with FLAG_AND_SCORE kept when it is absent.
     */
    public static final String Param_AD_ScoreMethod = "adScoreMethod"; //$NON-NLS-1$
    public static final String Param_AD_IndexCutOff = "adAnomalyIndexCutoff"; //$NON-NLS-1$
    public static final String Param_AD_SupressNonAnomalousRecords = "adSupressNonAnomalousRecords"; //$NON-NLS-1$
    public static final String Param_AD_NumAnomalyFields = "adNumAnomalyFields"; //$NON-NLS-1$
    public static final String Param_TS_Settings = "TimeSeriesSettings"; //$NON-NLS-1$

	// --- Begin of elements used by time series (time series time-based)---
	public static final String FORECAST_INTERVAL = "forecastInterval"; //$NON-NLS-1$
    public static final String ENUM_FORECAST="forecast"; //$NON-NLS-1$
    public static final String ENUM_FIT="fit"; //$NON-NLS-1$

    public static final String DO_FIT="doFit"; //$NON-NLS-1$
    public static final String FIT_INTERVAL="fitInterval"; //$NON-NLS-1$
    public static final String FIELD_SETTING="fieldSetting"; //$NON-NLS-1$
    public static final String FIELD_TYPE="fieldType"; //$NON-NLS-1$
    public static final String FIELD_NAME_LIST="fieldNameList"; //$NON-NLS-1$
    public static final String DIMENSION_FIELD_LIST="dimFieldList"; //$NON-NLS-1$
    public static final String SERIES_ID_LIST="seriesIDList"; //$NON-NLS-1$
    public static final String DO_FORECAST="doForecast"; //$NON-NLS-1$
    public static final String FORECAST_SPAN="forecastSpan"; //$NON-NLS-1$

    // --- End of elements used by time series (time series time-based)---
	
	
	public final static String Param_numberOfTopContributors = "numberOfTopContributors"; //$NON-NLS-1$
	public final static int DefaultValue_numberOfTopContributors = 3; // default value for numberOfTopContributors
	public final static int MinValue_numberOfTopContributors = 0; // the minimum value for numberOfTopContributors
	/**
	 * The upper bound is the largest int, so in practice only the lower bound of 0 limits the
	 * count.
	 */
	public final static int MaxValue_numberOfTopContributors = Integer.MAX_VALUE; // the maximum value for numberOfTopContributors
	
	/**
	 * ScoreSettings reads this key only when present, and its flag otherwise starts false,
	 * matching this default.
	 */
	public final static String Param_isTopContributions = "isTopContributions"; //$NON-NLS-1$
	public final static boolean DefaultValue_isTopContributions = false; // default value for isTopContributions

	
    /**
     * Names which rule measure to use; ScoreSettings maps its string through
     * AssocRuleCriterionType.fromString and keeps Confidence when the key is absent.
     */
    public static final String Param_AssocRuleCriterion = "assocRuleCriterion"; //$NON-NLS-1$
    public static final String Param_AssocRuleCriterionType = "assocRuleCriterionType"; //$NON-NLS-1$
    public static final String Param_AssocRuleCriterionConf = "confidence"; //$NON-NLS-1$
    public static final String Param_AssocRuleCriterionSup = "support"; //$NON-NLS-1$
    public static final String Param_AssocRuleCriterionRuleSup = "rulesupport"; //$NON-NLS-1$
    public static final String Param_AssocRuleCriterionLift = "lift"; //$NON-NLS-1$
    public static final String Param_AssocRuleCriterionDeployAbility = "deployability"; //$NON-NLS-1$
    public static final String Param_AssocEqualBasket = "assocEqualsBasket"; //$NON-NLS-1$
    /**
     * Its string goes to AssocCheckBasketType.fromString, and ScoreSettings starts from
     * IsOutsideBasket when the key is missing.
     */
    public static final String Param_AssocCheckBasket = "assocCheckBasket"; //$NON-NLS-1$
    public static final String Param_AssocCheckBasketType = "assocCheckBasketType"; //$NON-NLS-1$
    /**
     * Value words for the basket check, as opposed to the keys just above.
     */
    public static final String Param_AssocIsOutsideBasket = "isOutsideBasket"; //$NON-NLS-1$
    public static final String Param_AssocIsInsideBasket = "isInsideBasket"; //$NON-NLS-1$
    public static final String Param_AssocNotCheckBasketString = "notCheckBasket"; //$NON-NLS-1$
    public static final String Param_AssocIsOnlyTrueForFlag = "assocIsOnlyTrueForFlag"; //$NON-NLS-1$
    /**
     * The key text is assocTransactionalID and differs in spelling from the constant's name, so
     * search by the constant rather than the text.
     */
    public static final String Param_AssocTransactionlId = "assocTransactionalID"; //$NON-NLS-1$
    public static final String Param_AssocIsOnlyOutputValue = "assocIsOnlyOutputValue"; //$NON-NLS-1$
    public static final String Param_AssocIsOutputOrigInterval = "assocIsOutputOrigInterval"; //$NON-NLS-1$

	/**
	 * Self-learning keys are all optional in ScoreSettings; randomization is read as a double and
	 * the seed as an int.
	 */
	public static final String Param_SelflearningRandomization = "selflearningRandomization"; //$NON-NLS-1$
	public static final String Param_SelflearningRandomSeed= "selflearningRandomSeed"; //$NON-NLS-1$
	public static final String Param_selflearningSort = "selflearningSort"; //$NON-NLS-1$
	/**
	 * Expected values for selflearningSort. ScoreSettings starts from descending but stores
	 * whatever string the key carries, without comparing it to these two.
	 */
	public static final String Param_Descending = "descending"; //$NON-NLS-1$
	public static final String Param_Ascending = "ascending"; //$NON-NLS-1$
	/**
	 * Read as a string list; when it is absent, the target-field list in ScoreSettings stays null.
	 */
	public static final String Param_SelflearningTargetFields = "selflearningTargetFields"; //$NON-NLS-1$
	public static final String Param_SelflearningReliability = "selflearningReliability"; //$NON-NLS-1$	


	// case ruleset
	public static final String Param_RuleSet_FIRSTID = "ruleset-firstid"; //$NON-NLS-1$
	/**
	 * Both rule-set keys are optional, and their flags start true in ScoreSettings.
	 */
	public static final String Param_RuleSet_DL_PROBABILITY = "ruleset-dl-probability";  //$NON-NLS-1$
}
