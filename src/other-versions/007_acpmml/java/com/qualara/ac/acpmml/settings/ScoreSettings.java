/*
 * Holds the options that steer scoring: which results to output, limits, confidence settings, STP
 * and PPM steps, and Kohonen and anomaly detection choices. Field initialisers supply the
 * defaults, which the no-argument constructor keeps. The Parameters constructor reads the output
 * flags, maxPredictions, maxCategories and the confidence basis unconditionally, so for those the
 * parser's result for a missing key replaces the default; each later setting is read only when its
 * key is present. The only public setter is setConfidenceLevel; everything else is read through
 * getters.
 */
package com.qualara.ac.acpmml.settings;

import com.qualara.ac.acbase.ParamParser;
import com.qualara.analyticframework.api.parameters.Parameters;

/*
 * setting for scoring
 */
public class ScoreSettings {
	public String 	copyright() 	{  return "Copyright Sample Vendor 2011";	}
	
	/**
	 * Switches for what the output carries beyond the results themselves; all of them default to
	 * off.
	 */
	protected boolean isOutputInputData = false;
	protected boolean isOutputContainer = false;
	protected boolean isModelCapabilities = false;
	
	protected boolean isOutputAll = false;
	
	/**
	 * Result selection: by default only the prediction and the confidence are produced, and the
	 * Parameters constructor overwrites every one of these.
	 */
	protected boolean isPrediction = true;
	protected boolean isProbability = false;
	protected boolean isProbabilityCategory = false;
	protected boolean isConfidence = true;
	protected boolean isStandardDeviation = false;
	protected boolean isPropensity = false;
	protected boolean isRawPropensity = false;
	protected boolean isNodeID = false;
	protected boolean isCumHazard = false;
	protected boolean isNeighbor = false;
	protected boolean isDistance = false;
	protected boolean isOthers = false;
	protected boolean isEnsemble = false;
	protected boolean isBaseModels = false;
	protected boolean isReferenceModel = false;
	/**
	 * Default caps of 3 predictions and 25 categories, both replaced by the Parameters
	 * constructor.
	 */
	protected int maxPredictions = 3;
	protected int maxCategories = 25;
	/**
	 * Defaults to basing confidence on probability; the other accepted value is onIncrease.
	 */
	protected ConfidencePolicy confidencePolicy = ConfidencePolicy.onProbability;
	
	/**
	 * In the Parameters constructor this stays at 0.05 unless a confidenceLevel key is present;
	 * getConfidenceLevelForSTPAndPPM returns it too.
	 */
	protected double confidenceLevel = 0.05;
	
	
	//Starting from 1 to H (prediction steps, default is infinity) for STP and PPM scoring
    protected int futureTimeStepsForSTPAndPPM = Integer.MAX_VALUE;	
    /**
     * Intervals stay on unless turnOffIntervals is present and true.
     */
    protected boolean turnOffIntervalsForSTPAndPPM = false;
    
    //KOHONEN
    protected boolean isKohonenX = true;
    /**
     * Both Kohonen options default to on and are overwritten only when their key is present.
     */
    protected boolean isKohonenY = true;
    
	//AD
    protected AdScoreMethodType adScoreMethod = AdScoreMethodType.FLAG_AND_SCORE;	
    /**
     * Anomaly detection defaults: flag and score, a cutoff of 0.0 and 3 anomaly fields, with
     * non-anomalous records kept.
     */
    protected double adAnomalyIndexCutoff = 0.0;
    protected boolean adSupressNonAnomalousRecords = false;
    protected int adNumAnomalyFields = 3;
	
	/**
	 * Keeps every field default.
	 */
	public ScoreSettings(){}
	
	public ScoreSettings(Parameters parameters){
		// The parser wraps the given Parameters, and every read below goes through it using the
		// key names in ScoreSettingTags.
		ParamParser parser = ParamParser.getParser(parameters);
		
		// Unconditional read: if isOutputInputData is absent, whatever getBool gives for a missing
		// key replaces the false default.
		isOutputInputData = parser.getBool(ScoreSettingTags.Param_IsOutputInputData);
		
		isOutputContainer = parser.getBool(ScoreSettingTags.Param_IsOutputContainer);
		
		isModelCapabilities = parser.getBool(ScoreSettingTags.Param_IsModelCapabilities);
		
		isOutputAll = parser.getBool(ScoreSettingTags.Param_IsOutputAll);
		
		// The true default of isPrediction, and of isConfidence below, holds only if the key is
		// given as true or the parser returns true for a missing key.
		isPrediction = parser.getBool(ScoreSettingTags.Param_IsPrediction);
		
		isProbability = parser.getBool(ScoreSettingTags.Param_IsProbability);
		
		isProbabilityCategory = parser.getBool(ScoreSettingTags.Param_IsProbabilityCategory);
		
		isConfidence = parser.getBool(ScoreSettingTags.Param_IsConfidence);
		
		isStandardDeviation = parser.getBool(ScoreSettingTags.Param_IsStandardDeviation);
		
		isPropensity = parser.getBool(ScoreSettingTags.Param_IsPropensity);
		
		isRawPropensity = parser.getBool(ScoreSettingTags.Param_IsRawPropensity);
		
		isNodeID = parser.getBool(ScoreSettingTags.Param_IsNodeID);
		
		isCumHazard = parser.getBool(ScoreSettingTags.Param_IsCumHazard);
		
		isNeighbor = parser.getBool(ScoreSettingTags.Param_IsNeighbor);
		
		isDistance = parser.getBool(ScoreSettingTags.Param_IsDistance);
		
		isOthers = parser.getBool(ScoreSettingTags.Param_IsOthers);
		
		isEnsemble = parser.getBool(ScoreSettingTags.Param_IsEnsemble);
		
		isBaseModels = parser.getBool(ScoreSettingTags.Param_IsBaseModels);
		
		isReferenceModel = parser.getBool(ScoreSettingTags.Param_IsReferenceModel);
		
		// Unconditional int reads, so the defaults 3 and 25 hold only if the parser returns them
		// for missing keys.
		maxPredictions = parser.getInt(ScoreSettingTags.Param_MaxPredictions);
		
		maxCategories = parser.getInt(ScoreSettingTags.Param_MaxCategories);
		
		// The string under confidenceBasedOn is turned into a policy by
		// ConfidencePolicy.fromString, also without a presence check.
		confidencePolicy = ConfidencePolicy.fromString(parser.getString(ScoreSettingTags.Param_ConfidenceBasedOn));
		
		// From here on each read is guarded by hasParam, so a missing key leaves the field default
		// in place.
		if ( parser.hasParam(ScoreSettingTags.Param_ConfidenceLevel)){
			confidenceLevel = parser.getDouble(ScoreSettingTags.Param_ConfidenceLevel);
		}
		
		if ( parser.hasParam(ScoreSettingTags.Param_STEM_H) ) {
    		futureTimeStepsForSTPAndPPM = parser.getInt(ScoreSettingTags.Param_STEM_H);
        }
    
    	if ( parser.hasParam(ScoreSettingTags.Param_STEM_TurnOff_Intervals) ) {
    		turnOffIntervalsForSTPAndPPM = parser.getBool(ScoreSettingTags.Param_STEM_TurnOff_Intervals);
        }
		
		if ( parser.hasParam(ScoreSettingTags.Param_KohonenX) ){
			isKohonenX = parser.getBool(ScoreSettingTags.Param_KohonenX);
		}
		
		if ( parser.hasParam(ScoreSettingTags.Param_KohonenY) ){
			isKohonenY = parser.getBool(ScoreSettingTags.Param_KohonenY);
		}
		
		if ( parser.hasParam(ScoreSettingTags.Param_AD_ScoreMethod) ){
			// The string is mapped by AdScoreMethodType.fromString; without the key,
			// FLAG_AND_SCORE stays.
			adScoreMethod = AdScoreMethodType.fromString(parser.getString(ScoreSettingTags.Param_AD_ScoreMethod));
		}
		
		if ( parser.hasParam(ScoreSettingTags.Param_AD_IndexCutOff) ){
			adAnomalyIndexCutoff = parser.getDouble(ScoreSettingTags.Param_AD_IndexCutOff);
		}
		
		if ( parser.hasParam(ScoreSettingTags.Param_AD_SupressNonAnomalousRecords) ){
			adSupressNonAnomalousRecords = parser.getBool(ScoreSettingTags.Param_AD_SupressNonAnomalousRecords);
		}
		
		if ( parser.hasParam(ScoreSettingTags.Param_AD_NumAnomalyFields) ){
			adNumAnomalyFields = parser.getInt(ScoreSettingTags.Param_AD_NumAnomalyFields);
		}
		
		if ( parser.hasParam(ScoreSettingTags.Param_AD_SupressNonAnomalousRecords) ){
			adSupressNonAnomalousRecords = parser.getBool(ScoreSettingTags.Param_AD_SupressNonAnomalousRecords);
		}
		
	}
	
	public boolean isOutputInputData() {
		return isOutputInputData;
	}

	public boolean isOutputContainer() {
		return isOutputContainer;
	}

	public boolean isModelCapabilities() {
		return isModelCapabilities;
	}

	public boolean isOutputAll() {
		return isOutputAll;
	}

	public boolean isPrediction() {
		return isPrediction;
	}

	public boolean isProbability() {
		return isProbability;
	}

	public boolean isProbabilityCategory() {
		return isProbabilityCategory;
	}

	public boolean isConfidence() {
		return isConfidence;
	}

	public boolean isStandardDeviation() {
		return isStandardDeviation;
	}

	public boolean isPropensity() {
		return isPropensity;
	}

	public boolean isRawPropensity() {
		return isRawPropensity;
	}

	public boolean isNodeID() {
		return isNodeID;
	}

	public boolean isCumHazard() {
		return isCumHazard;
	}

	public boolean isNeighbor() {
		return isNeighbor;
	}
	
	public boolean isDistance() {
		return isDistance;
	}
	
	public boolean isOthers() {
		return isOthers;
	}
	
	public boolean isEnsemble(){
		return isEnsemble;
	}
	
	public boolean isBaseModels(){
		return isBaseModels;
	}

	public boolean isReferenceModel(){
		return isReferenceModel;
	}
	public int getMaxPredictions() {
		return maxPredictions;
	}
	
	public int getmaxCategories(){
		return maxCategories;
	}

	public ConfidencePolicy getConfidencePolicy() {
		return confidencePolicy;
	}
	
	public int getFutureTimeStepsForSTPAndPPM() {
		return futureTimeStepsForSTPAndPPM;
	}
	
	/**
	 * Returns the same field as getConfidenceLevel, so setConfidenceLevel changes both.
	 */
	public double getConfidenceLevelForSTPAndPPM(){
		return confidenceLevel;
	}
	
	/**
	 * The only public setter; any double is stored as given.
	 */
	public void setConfidenceLevel(double confidenceLevel){
		this.confidenceLevel = confidenceLevel;
	}
	
	public double getConfidenceLevel(){
		return confidenceLevel;
	}
	
	public boolean isTurnOffIntervalsForSTPAndPPM() {
		return turnOffIntervalsForSTPAndPPM;
	}

	public boolean isKohonenX(){
		return isKohonenX;
	}
	
	public boolean isKohonenY(){
		return isKohonenY;
	}
	
	public AdScoreMethodType getAdScoreMethod() {
		return adScoreMethod;
	}
	
	public double getAdAnomalyIndexCutoff() {
		return adAnomalyIndexCutoff;
	}

	public boolean isAdSupressNonAnomalousRecords() {
		return adSupressNonAnomalousRecords;
	}

	public int getAdNumAnomalyFields() {
		return adNumAnomalyFields;
	}

	@Override
	public String toString() {
		// Fields shared by STP and PPM are labelled with the STP names, and confidenceLevel is
		// printed as confidenceLevelForSTP.
		return "ScoreSettings [isOutputInputData=" + isOutputInputData
				+ ", isOutputContainer=" + isOutputContainer
				+ ", isOutputAll=" + isOutputAll
				+ ", isPrediction=" + isPrediction + ", isProbability="
				+ isProbability + ", isProbabilityCategory="
				+ isProbabilityCategory + ", isConfidence=" + isConfidence
				+ ", isStandardDeviation=" + isStandardDeviation
				+ ", isPropensity=" + isPropensity + ", isRawPropensity="
				+ isRawPropensity + ", isNodeID=" + isNodeID + ", isCumHazard="
				+ isCumHazard + ", isNeighbor=" + isNeighbor + ", isDistance=" + isDistance +
				", isOthers=" + isOthers + ", isEnsemble=" + isEnsemble + 
				", isBaseModels=" + isBaseModels + ", isReferenceModel=" + isReferenceModel + 
				", maxPredictions=" + maxPredictions + ", maxCategories=" + maxCategories
				+ ", confidencePolicy=" + confidencePolicy + ", futureTimeStepsForSTP=" + futureTimeStepsForSTPAndPPM
				+ ", confidenceLevelForSTP=" + confidenceLevel
				+ ", turnOffIntervalsForSTP=" + turnOffIntervalsForSTPAndPPM
				+ ", isKohonenX=" + isKohonenX 
				+ ", isKohonenY=" + isKohonenY
				+ ", adScoreMethod=" + adScoreMethod
				+ ", adAnomalyIndexCutoff=" + adAnomalyIndexCutoff
				+ ", adSupressNonAnomalousRecords=" + adSupressNonAnomalousRecords
				+ ", adNumAnomalyFields=" + adNumAnomalyFields + "]";
	}
}
