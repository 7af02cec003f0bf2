/*
 * Holds the options that decide what a scoring run outputs and how several model families score.
 * An instance is built either empty or from a Parameters object. The no-argument constructor
 * leaves every field at its initializer. The Parameters constructor wraps the object in a
 * ParamParser and fills the fields in one pass. It reads the common output flags, both max counts
 * and the confidence basis unconditionally, and every other setting only when its key is present,
 * so those keep their initializers. After construction the object is read through getters, and
 * only the confidence level, the top-contributor pair and the KNN settings can change later,
 * through setters.
 */
package com.qualara.ac.acpmml.settings;

import static com.qualara.ac.acpmml.settings.ScoreSettingTags.*;

import com.qualara.ac.acbase.parameter.ParamParser;
import com.qualara.ac.acpmml.model.nearestneighbor.KNNScoreSettings;
import com.qualara.analyticframework.api.parameters.Parameters;

import java.util.List;

public class ScoreSettings {

    /**
     * With the Parameters constructor, every flag in this block except bOutputIntNodeID is
     * overwritten by getBool. The values written here therefore hold only for the no-argument
     * constructor.
     */
    protected boolean bOutputInputData = false;
    protected boolean bOutputContainer = false;
    protected boolean bModelCapabilities = false;
    protected boolean bOutputAll = false;
    /**
     * Prediction and confidence start on when no Parameters are given; all other output flags in
     * this block start off.
     */
    protected boolean bPrediction = true;
    protected boolean bProbability = false;
    protected boolean bProbabilityCategory = false;
    protected boolean bConfidence = true;
    protected boolean bStandardDeviation = false;
    protected boolean bPropensity = false;
    protected boolean bRawPropensity = false;
    protected boolean bNodeID = false;
	/**
	 * Read only when its key is present, so false survives a Parameters object that lacks it.
	 */
	protected boolean bOutputIntNodeID = false;
	protected boolean bCumHazard = false;
    protected boolean bNeighbor = false;
    protected boolean bDistance = false;
    protected boolean bOthers = false;
    protected boolean bEnsemble = false;
    protected boolean bBaseModels = false;
    protected boolean bReferenceModel = false;

    /**
     * Both counts are replaced unconditionally by getInt in the Parameters constructor.
     */
    protected int maxPredictions = 3;
    protected int maxCategories = 25;
    protected ConfidencePolicy confidencePolicy = ConfidencePolicy.onProbability;
    /**
     * Kept at 0.05 unless the key is present or setConfidenceLevel is called. Both
     * confidence-level getters return this same field.
     */
    protected double confidenceLevel = 0.05;
    /**
     * Stays at Integer.MAX_VALUE unless the futureTimeSteps key is given.
     */
    protected int futureTimeStepsForSTPAndPPM = Integer.MAX_VALUE;
    protected boolean bTurnOffIntervalsForSTPAndPPM = false;

    protected boolean bKohonenX = true;
    protected boolean bKohonenY = true;
    
    protected AdScoreMethodType adScoreMethod = AdScoreMethodType.FLAG_AND_SCORE;
    protected double adAnomalyIndexCutoff = 0.0;
    protected boolean bAdSupressNonAnomalousRecords = false;
    protected int adNumAnomalyFields = 3;
    
    /**
     * No initializer, so the count is the int default 0 until its key is present or the setter
     * runs. Likewise isTopContributions starts false.
     */
    protected int numberOfTopContributors;
    protected boolean isTopContributions;
    
    protected AssocRuleCriterionType assocRuleCriterion = AssocRuleCriterionType.Confidence;
    protected boolean bAssocIsEqualBasket = false;
    protected AssocCheckBasketType assocCheckBasketType = AssocCheckBasketType.IsOutsideBasket;
    protected boolean bAssocIsOnlyTrueForFlag = true;
    protected String assocTransactionID = "";
    protected boolean bAssocIsOnlyOutputValue = false;
    protected boolean bAssocIsOutputOrigInterval = false;

    protected double fdSLRandomization = 0.0;
    /**
     * Seed used only when the key is absent; a present key replaces it with getInt.
     */
    protected int fnSLRandomSeed = 876547;
    /**
     * Holds the raw string from the key, unchecked against ascending or descending.
     */
    protected String selflearningSort = ScoreSettingTags.Param_Descending;
    /**
     * Null unless the target-field key is present, and its getter then returns null.
     */
    protected List<String> selflearningTargetFields;
	protected boolean bSelflearningReliability = true;
	
	/**
	 * Neither constructor sets this; it stays null until setKNNSettings is called.
	 */
	protected KNNScoreSettings knnSettings;

    protected boolean bCaseLabel = false;
    
    // ruleset parameters
    protected boolean bRuleSetFirstID = true;
    protected boolean bRuleSetDLProbability = true;

    
    /**
     * Leaves every field at its initializer, so prediction, confidence, both Kohonen flags and
     * both rule-set flags are on, and knnSettings and selflearningTargetFields are null.
     */
    public ScoreSettings( ) {
        
    }
    
    /**
     * Wraps params in a ParamParser and reads each setting in turn. Unguarded reads always
     * overwrite their field, whatever the parser returns for a missing key. Guarded reads keep the
     * initializer when hasParam is false. For example, a Parameters without confidenceLevel leaves
     * 0.05, while one without maxPredictions still overwrites 3 with the parser's answer. The nls
     * suppression covers the literals in this constructor.
     */
    @SuppressWarnings("nls")
    public ScoreSettings(Parameters params) {
        ParamParser paramParser = ParamParser.getParser(params);
        // These output flags are read without a hasParam check, so they are always replaced.
        bOutputInputData = paramParser.getBool(Param_IsOutputInputData);
        bOutputContainer = paramParser.getBool(Param_IsOutputContainer);
        bModelCapabilities = paramParser.getBool(Param_IsModelCapabilities);
        bOutputAll = paramParser.getBool(Param_IsOutputAll);
        bPrediction = paramParser.getBool(Param_IsPrediction);
        bProbability = paramParser.getBool(Param_IsProbability);
        bProbabilityCategory = paramParser.getBool(Param_IsProbabilityCategory);
        bConfidence = paramParser.getBool(Param_IsConfidence);
        bStandardDeviation = paramParser.getBool(Param_IsStandardDeviation);
        bPropensity = paramParser.getBool(Param_IsPropensity);
        bRawPropensity = paramParser.getBool(Param_IsRawPropensity);
        bNodeID = paramParser.getBool(Param_IsNodeID);
        bCumHazard = paramParser.getBool(Param_IsCumHazard);
        bNeighbor = paramParser.getBool(Param_IsNeighbor);
        bDistance = paramParser.getBool(Param_IsDistance);
        bOthers = paramParser.getBool(Param_IsOthers);
        bEnsemble = paramParser.getBool(Param_IsEnsemble);
        bBaseModels = paramParser.getBool(Param_IsBaseModels);
        bReferenceModel = paramParser.getBool(Param_IsReferenceModel);

        maxPredictions = paramParser.getInt(Param_MaxPredictions);
        maxCategories = paramParser.getInt(Param_MaxCategories);
        // The confidenceBasedOn string is always fetched and converted, even when the key is
        // absent.
        confidencePolicy = ConfidencePolicy.fromString(paramParser.getString(Param_ConfidenceBasedOn));
        // From here on, every read is guarded by hasParam so that missing keys leave the defaults
        // in place.
        if (paramParser.hasParam(Param_ConfidenceLevel)) {
            confidenceLevel = paramParser.getDouble(Param_ConfidenceLevel);
        }
        
        if (paramParser.hasParam(Param_STEM_H)) {
            futureTimeStepsForSTPAndPPM = paramParser.getInt(Param_STEM_H);
        }

        if (paramParser.hasParam(Param_STEM_TurnOff_Intervals)) {
            bTurnOffIntervalsForSTPAndPPM = paramParser.getBool(Param_STEM_TurnOff_Intervals);
        }

        if (paramParser.hasParam(Param_KohonenX)) {
            bKohonenX = paramParser.getBool(Param_KohonenX);
        }
        if (paramParser.hasParam(Param_KohonenY)) {
            bKohonenY = paramParser.getBool(Param_KohonenY);
        }
        if (paramParser.hasParam(Param_IsCaseLabel)) {
            bCaseLabel = paramParser.getBool(Param_IsCaseLabel);
        }

        // for Anomaly Detection:
        if (paramParser.hasParam(Param_AD_ScoreMethod)) {
            adScoreMethod = AdScoreMethodType.fromString(paramParser.getString(Param_AD_ScoreMethod));
        }
        if (paramParser.hasParam(Param_AD_IndexCutOff)) {
            adAnomalyIndexCutoff = paramParser.getDouble(Param_AD_IndexCutOff);
        }
        if (paramParser.hasParam(Param_AD_SupressNonAnomalousRecords)) {
            bAdSupressNonAnomalousRecords = paramParser.getBool(Param_AD_SupressNonAnomalousRecords);
        }

        if (paramParser.hasParam(Param_AD_NumAnomalyFields)) {
            adNumAnomalyFields = paramParser.getInt(Param_AD_NumAnomalyFields);
        }
        if (paramParser.hasParam(Param_AD_SupressNonAnomalousRecords)) {
            bAdSupressNonAnomalousRecords = paramParser.getBool(Param_AD_SupressNonAnomalousRecords);
        }
        // The count stays at 0 when this key is absent; no clamping to the bounds in
        // ScoreSettingTags happens here.
        if (paramParser.hasParam(Param_numberOfTopContributors)) {
        	numberOfTopContributors = paramParser.getInt(Param_numberOfTopContributors);
        }
        if (paramParser.hasParam(Param_isTopContributions)) {
        	isTopContributions = paramParser.getBool(Param_isTopContributions);
        }
		if (paramParser.hasParam(Param_IsOutputIntNodeId)) {
			bOutputIntNodeID = paramParser.getBool(Param_IsOutputIntNodeId);
		}

        //for Associative Rules
        if (paramParser.hasParam(Param_AssocRuleCriterion)) {
            // The string is converted through the enum's fromString; an absent key keeps
            // Confidence.
            assocRuleCriterion = AssocRuleCriterionType.fromString(paramParser.getString(Param_AssocRuleCriterion));
        }
        if (paramParser.hasParam(Param_AssocEqualBasket)) {
            bAssocIsEqualBasket = paramParser.getBool(Param_AssocEqualBasket);
        }
        if (paramParser.hasParam(Param_AssocCheckBasket)) {
            // An absent key keeps IsOutsideBasket.
            assocCheckBasketType = AssocCheckBasketType.fromString(paramParser.getString(Param_AssocCheckBasket));
        }

        if (paramParser.hasParam(Param_AssocIsOnlyTrueForFlag)) {
            bAssocIsOnlyTrueForFlag = paramParser.getBool(Param_AssocIsOnlyTrueForFlag);
        }

        if (paramParser.hasParam(Param_AssocTransactionlId)) {
            assocTransactionID = paramParser.getString(Param_AssocTransactionlId);
        }

        if (paramParser.hasParam(Param_AssocIsOnlyOutputValue)) {
            bAssocIsOnlyOutputValue = paramParser.getBool(Param_AssocIsOnlyOutputValue);
        }

        if (paramParser.hasParam(Param_AssocIsOutputOrigInterval)) {
            bAssocIsOutputOrigInterval = paramParser.getBool(Param_AssocIsOutputOrigInterval);
        }


        // for self learning
        if (paramParser.hasParam(Param_SelflearningRandomization)) {
        	fdSLRandomization = paramParser.getDouble(Param_SelflearningRandomization);
        }
        if (paramParser.hasParam(Param_SelflearningRandomSeed)) {
        	fnSLRandomSeed = paramParser.getInt(Param_SelflearningRandomSeed);
        }
        if (paramParser.hasParam(Param_selflearningSort)) {
        	selflearningSort =  paramParser.getString(Param_selflearningSort);
        }
        if (paramParser.hasParam(Param_SelflearningTargetFields)) {
        	// Stores the list the parser returns; an absent key leaves the field null.
        	selflearningTargetFields = paramParser.getStringList(Param_SelflearningTargetFields);
        }
        if (paramParser.hasParam(Param_SelflearningReliability)) {
        	bSelflearningReliability = paramParser.getBool(Param_SelflearningReliability);
        }

        // for ruleset 
        if (paramParser.hasParam(Param_RuleSet_FIRSTID)) {
        	// Both rule-set flags default to true, so only an explicit key can turn them off.
        	bRuleSetFirstID = paramParser.getBool(Param_RuleSet_FIRSTID);
        }
        if (paramParser.hasParam(Param_RuleSet_DL_PROBABILITY)) {
        	bRuleSetDLProbability = paramParser.getBool(Param_RuleSet_DL_PROBABILITY);
        }
    }

    public boolean isOutputInputData() {
        return bOutputInputData;
    }

    public boolean isOutputContainer() {
        return bOutputContainer;
    }

    public boolean isModelCapabilities() {
        return bModelCapabilities;
    }

    public boolean isOutputAll() {
        return bOutputAll;
    }

    public boolean isOutputPrediction() {
        return bPrediction;
    }

    public boolean isOutputProbability() {
        return bProbability;
    }

    public boolean isOutputProbabilityCategory() {
        return bProbabilityCategory;
    }

    public boolean isOutputConfidence() {
        return bConfidence;
    }

    public boolean isOutputStandardDeviation() {
        return bStandardDeviation;
    }

    public boolean isOutputPropensity() {
        return bPropensity;
    }

    public boolean isOutputRawPropensity() {
        return bRawPropensity;
    }

    public boolean isOutputNodeID() {
        return bNodeID;
    }

    /**
     * Set only from the optional isOutputIntNodeId key, unlike the node-ID flag above it.
     */
    public boolean isOutputIntNodeID() {
        return bOutputIntNodeID;
    }
    public boolean isOutputCumHazard() {
        return bCumHazard;
    }

    public boolean isOutputNeighbor() {
        return bNeighbor;
    }

    public boolean isOutputDistance() {
        return bDistance;
    }

    public boolean isOutputOthers() {
        return bOthers;
    }

    public boolean isOutputEnsemble() {
        return bEnsemble;
    }

    public boolean isOutputBaseModels() {
        return bBaseModels;
    }

    public boolean isOutputReferenceModel() {
        return bReferenceModel;
    }
    
    public int getMaxPredictions() {
        return maxPredictions;
    }

    /**
     * Returns the value read unconditionally by the Parameters constructor, or 25 for an empty
     * instance.
     */
    public int getmaxCategories() {
        return maxCategories;
    }

    public ConfidencePolicy getConfidencePolicy() {
        return confidencePolicy;
    }

    /**
     * Integer.MAX_VALUE here means the futureTimeSteps key was never supplied.
     */
    public int getFutureTimeStepsForSTPAndPPM() {
        return futureTimeStepsForSTPAndPPM;
    }

    /**
     * Returns the same field as getConfidenceLevel, so setConfidenceLevel changes both.
     */
    public double getConfidenceLevelForSTPAndPPM() {
        return confidenceLevel;
    }

    public void setConfidenceLevel(double confidenceLevel) {
        this.confidenceLevel = confidenceLevel;
    }

    public double getConfidenceLevel() {
        return this.confidenceLevel;
    }

    public boolean isTurnOffIntervalsForSTPAndPPM() {
        return bTurnOffIntervalsForSTPAndPPM;
    }
    
    public boolean isOutputKohonenX() {
        return bKohonenX;
    }
    
    public boolean isOutputKohonenY() {
        return bKohonenY;
    }

    public boolean isCaseLabel() {
        return bCaseLabel;
    }

    public AdScoreMethodType getAdScoreMethod() {
        return adScoreMethod;
    }
    
    public double getAdAnomalyIndexCutoff() {
        return adAnomalyIndexCutoff;
    }
    
    public boolean isAdSupressNonAnomalousRecords() {
        return bAdSupressNonAnomalousRecords;
    }
    
    public int getAdNumAnomalyFields() {
        return adNumAnomalyFields;
    }
    
    /**
     * Returns 0 unless the key was present or setNumberOfTopContributors was called.
     */
    public int getNumberOfTopContributors( ) {
        return numberOfTopContributors;
    }
    
    /**
     * Stores the value as given, with no range check.
     */
    public void setNumberOfTopContributors(int topNumber) {
    	numberOfTopContributors = topNumber;
    }
    
    /**
     * Reads the isTopContributions field, which setTopContributions can also change after
     * construction.
     */
    public boolean isOutputTopContributions() {
        return isTopContributions;
    }

    public void setTopContributions(boolean output) {
    	isTopContributions = output;
    }
    

    public AssocRuleCriterionType getAssocRuleCriterion() {
        return assocRuleCriterion;
    }

    public boolean isAssocIsEqualBasket() {
        return bAssocIsEqualBasket;
    }

    public AssocCheckBasketType getAssocCheckBasketType() {
        return assocCheckBasketType;
    }

    public boolean isAssocIsOnlyTrueForFlag() {
        return bAssocIsOnlyTrueForFlag;
    }

    /**
     * Returns the stored string, or the initializer when the transactional-ID key was absent.
     */
    public String getAssocTransactionID() {
        return assocTransactionID;
    }

    public boolean isAssocIsOnlyOutputValue() {
        return bAssocIsOnlyOutputValue;
    }

    public boolean isAssocIsOutputOrigInterval() {
        return bAssocIsOutputOrigInterval;
    }
    
    public double getFdSLRandomization() {
    	return fdSLRandomization;
    }
    
    public int getFnSLRandomSeed() {
    	return fnSLRandomSeed;
    }
    
    public String getSelflearningSort() {
    	return selflearningSort;
    }
    
    /**
     * Returns the stored reference, or null when the key was absent; no copy is made here.
     */
    public List<String> getSelflearningTargetFields() {
    	return selflearningTargetFields;
    }
    
    public boolean getSelflearningReliability() {
    	return bSelflearningReliability;
    }
    
	/**
	 * This setter is the only way knnSettings gets a value.
	 */
	public void setKNNSettings(KNNScoreSettings knnSettings) {
		this.knnSettings = knnSettings;
	}

	public KNNScoreSettings getKNNSettings() {
		return knnSettings;
	}

    // for ruleset scoring
    public boolean isRuleSetFirstID() {
        return bRuleSetFirstID;
    }
    
    public boolean isRuleSetDLProbability() {
    	return bRuleSetDLProbability;
    }

	@Override
	public String toString() {
		// Concatenates every field in declaration order. String concatenation prints null for
		// knnSettings and selflearningTargetFields when they are unset, and uses KNNScoreSettings'
		// own toString otherwise.
		return "ScoreSettings [bOutputInputData=" + bOutputInputData + ", bOutputContainer=" + bOutputContainer
				+ ", bModelCapabilities=" + bModelCapabilities + ", bOutputAll=" + bOutputAll + ", bPrediction="
				+ bPrediction + ", bProbability=" + bProbability + ", bProbabilityCategory=" + bProbabilityCategory
				+ ", bConfidence=" + bConfidence + ", bStandardDeviation=" + bStandardDeviation + ", bPropensity="
				+ bPropensity + ", bRawPropensity=" + bRawPropensity + ", bNodeID=" + bNodeID + ", bOutputIntNodeID="
				+ bOutputIntNodeID + ", bCumHazard=" + bCumHazard + ", bNeighbor=" + bNeighbor + ", bDistance="
				+ bDistance + ", bOthers=" + bOthers + ", bEnsemble=" + bEnsemble + ", bBaseModels=" + bBaseModels
				+ ", bReferenceModel=" + bReferenceModel + ", maxPredictions=" + maxPredictions + ", maxCategories="
				+ maxCategories + ", confidencePolicy=" + confidencePolicy + ", confidenceLevel=" + confidenceLevel
				+ ", futureTimeStepsForSTPAndPPM=" + futureTimeStepsForSTPAndPPM + ", bTurnOffIntervalsForSTPAndPPM="
				+ bTurnOffIntervalsForSTPAndPPM + ", bKohonenX=" + bKohonenX + ", bKohonenY=" + bKohonenY
				+ ", adScoreMethod=" + adScoreMethod + ", adAnomalyIndexCutoff=" + adAnomalyIndexCutoff
				+ ", bAdSupressNonAnomalousRecords=" + bAdSupressNonAnomalousRecords + ", adNumAnomalyFields="
				+ adNumAnomalyFields + ", numberOfTopContributors=" + numberOfTopContributors + ", isTopContributions="
				+ isTopContributions + ", assocRuleCriterion=" + assocRuleCriterion + ", bAssocIsEqualBasket="
				+ bAssocIsEqualBasket + ", assocCheckBasketType=" + assocCheckBasketType + ", bAssocIsOnlyTrueForFlag="
				+ bAssocIsOnlyTrueForFlag + ", assocTransactionID=" + assocTransactionID + ", bAssocIsOnlyOutputValue="
				+ bAssocIsOnlyOutputValue + ", bAssocIsOutputOrigInterval=" + bAssocIsOutputOrigInterval
				+ ", fdSLRandomization=" + fdSLRandomization + ", fnSLRandomSeed=" + fnSLRandomSeed
				+ ", selflearningSort=" + selflearningSort + ", selflearningTargetFields=" + selflearningTargetFields
				+ ", bSelflearningReliability=" + bSelflearningReliability + ", knnSettings=" + knnSettings
				+ ", bRuleSetFirstID=" + bRuleSetFirstID + ", bRuleSetDLProbability=" + bRuleSetDLProbability + "]";
	}

    /*
     * Names of the older settings interface, still called by the tree, two-step cluster, general
     * regression and random forest models. Each returns the same flag as its isOutput... twin.
     */

    public boolean isPrediction() {
        // Reflects the Parameters value when one was given, and true for an empty instance.
        return isOutputPrediction();
    }

    public boolean isProbability() {
        return isOutputProbability();
    }

    public boolean isProbabilityCategory() {
        return isOutputProbabilityCategory();
    }

    public boolean isConfidence() {
        return isOutputConfidence();
    }

    public boolean isStandardDeviation() {
        return isOutputStandardDeviation();
    }

    public boolean isPropensity() {
        return isOutputPropensity();
    }

    public boolean isRawPropensity() {
        return isOutputRawPropensity();
    }

    public boolean isNodeID() {
        return isOutputNodeID();
    }

    public boolean isCumHazard() {
        return isOutputCumHazard();
    }

    public boolean isNeighbor() {
        return isOutputNeighbor();
    }

    public boolean isDistance() {
        return isOutputDistance();
    }

    public boolean isOthers() {
        return isOutputOthers();
    }

    public boolean isEnsemble() {
        return isOutputEnsemble();
    }

    public boolean isBaseModels() {
        return isOutputBaseModels();
    }

    public boolean isReferenceModel() {
        return isOutputReferenceModel();
    }

    /**
     * The Kohonen flags start true and are read only when their keys are present, so these return
     * true unless a key turned them off.
     */
    public boolean isKohonenX() {
        return isOutputKohonenX();
    }

    public boolean isKohonenY() {
        return isOutputKohonenY();
    }

}
