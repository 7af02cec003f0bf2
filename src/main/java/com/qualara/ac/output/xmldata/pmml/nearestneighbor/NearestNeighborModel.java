/*
 * Holds the parts of a nearest-neighbor model: header attributes, the neighbor count, the scoring
 * methods for continuous and categorical targets, the instance id variable, and the comparison
 * measure, training instances and extension tables, alongside the shared schema, output,
 * statistics and explanation parts. Enum-typed fields limit function names and scoring methods to
 * fixed constant sets, while wrapper types let absent numbers and flags stay null. Accessors only
 * store and return values; none checks, for example, that the neighbor count is positive or that a
 * scoring method matches the function.
 */
package com.qualara.ac.output.xmldata.pmml.nearestneighbor;

import com.qualara.ac.output.xmldata.pmml.common.MiningSchema;
import com.qualara.ac.output.xmldata.pmml.common.ModelStats;
import com.qualara.ac.output.xmldata.pmml.common.Output;
import com.qualara.ac.output.xmldata.pmml.modelexplanation.ModelExplanation;

@SuppressWarnings("PMD")
public class NearestNeighborModel {

	/**
	 * Same constants as the naive Bayes model's enum, plus mixed; the names are case-sensitive for
	 * Enum.valueOf.
	 */
	public static enum MiningFunction {
		associationRules, sequences, classification, regression, clustering, timeSeries, mixed
	};

	/**
	 * Constant names are case-sensitive; Enum.valueOf throws IllegalArgumentException for any
	 * other spelling.
	 */
	public static enum Cont_Scoring_Method {
		 median, average, weightedAverage
	};
	
	public static enum Cat_Scoring_Method {
		 majorityVote, weightedMajorityVote
	};
	
	private String mModelName;

	private MiningFunction mFunctionName;

	private String mAlgorithmName;

	/**
	 * An Integer wrapper, so an unset count stays null and unboxing it into an int throws
	 * NullPointerException.
	 */
	private Integer mNumberOfNeighbors;
	
	private Cont_Scoring_Method mContinuousScoringMethod;
	
	private Cat_Scoring_Method mCategoricalScoringMethod;
	
	private String mInstanceIdVariable;
	
	/**
	 * A Double wrapper, so an absent threshold stays null rather than reading as 0.0.
	 */
	private Double mThreshold;

	private Boolean mIsScorable;

	private MiningSchema mMiningSchema;

	private Output mOutput;

	private ModelStats mModelStats;

	private ModelExplanation mModelExplanation;
	
	/**
	 * Neither euclidean nor cityBlock inside it declares members; only which of them is non-null
	 * carries meaning.
	 */
	private ComparisonMeasure mComparisonMeasure;
	
	/**
	 * Carries the record count, field count and transformed flag of the training data.
	 */
	private TrainingInstances mTrainingInstances;
	
	/**
	 * The nearestneighbor Extension, whose tables are looked up by name, not the pmml Extension
	 * used by MiningModel.
	 */
	private Extension mExtension;

	/**
	 * @return the mNumberOfNeighbors
	 */
	public Integer getNumberOfNeighbors() {
		return mNumberOfNeighbors;
	}

	/**
	 * @param mNumberOfNeighbors the mNumberOfNeighbors to set
	 */
	public void setNumberOfNeighbors(Integer mNumberOfNeighbors) {
		// Stored as given: null, zero and negative counts are all accepted.
		this.mNumberOfNeighbors = mNumberOfNeighbors;
	}

	/**
	 * @return the mContinuousScoringMethod
	 */
	public Cont_Scoring_Method getContinuousScoringMethod() {
		return mContinuousScoringMethod;
	}

	/**
	 * @param mContinuousScoringMethod the mContinuousScoringMethod to set
	 */
	public void setContinuousScoringMethod(Cont_Scoring_Method mContinuousScoringMethod) {
		this.mContinuousScoringMethod = mContinuousScoringMethod;
	}

	/**
	 * @return the mCategoricalScoringMethod
	 */
	public Cat_Scoring_Method getCategoricalScoringMethod() {
		return mCategoricalScoringMethod;
	}

	/**
	 * @param mCategoricalScoringMethod the mCategoricalScoringMethod to set
	 */
	public void setCategoricalScoringMethod(Cat_Scoring_Method mCategoricalScoringMethod) {
		this.mCategoricalScoringMethod = mCategoricalScoringMethod;
	}

	/**
	 * @return the mInstanceIdVariable
	 */
	public String getInstanceIdVariable() {
		return mInstanceIdVariable;
	}

	/**
	 * @param mInstanceIdVariable the mInstanceIdVariable to set
	 */
	public void setInstanceIdVariable(String mInstanceIdVariable) {
		this.mInstanceIdVariable = mInstanceIdVariable;
	}

	/**
	 * @return the mComparisonMeasure
	 */
	public ComparisonMeasure getComparisonMeasure() {
		return mComparisonMeasure;
	}

	/**
	 * @param mComparisonMeasure the mComparisonMeasure to set
	 */
	public void setComparisonMeasure(ComparisonMeasure mComparisonMeasure) {
		this.mComparisonMeasure = mComparisonMeasure;
	}

	/**
	 * @return the mTrainingInstances
	 */
	public TrainingInstances getTrainingInstances() {
		return mTrainingInstances;
	}

	/**
	 * @param mTrainingInstances the mTrainingInstances to set
	 */
	public void setTrainingInstances(TrainingInstances mTrainingInstances) {
		this.mTrainingInstances = mTrainingInstances;
	}

	public Double getThreshold() {
		return mThreshold;
	}

	public void setThreshold(Double threshold) {
		this.mThreshold = threshold;
	}

	public String getModelName() {
		return mModelName;
	}

	public void setModelName(String modelName) {
		this.mModelName = modelName;
	}

	public MiningFunction getFunctionName() {
		// Returns an enum constant, unlike MiningModel.getFunctionName, which holds a plain
		// String.
		return mFunctionName;
	}

	public void setFunctionName(MiningFunction miningFunction) {
		this.mFunctionName = miningFunction;
	}

	public String getAlgorithmName() {
		return mAlgorithmName;
	}

	public void setAlgorithmName(String algorithmName) {
		this.mAlgorithmName = algorithmName;
	}

	public Boolean getIsScorable() {
		return mIsScorable;
	}

	public void setIsScorable(Boolean isScorable) {
		this.mIsScorable = isScorable;
	}

	public void setMiningSchema(MiningSchema miningSchema) {
		this.mMiningSchema = miningSchema;
	}

	public MiningSchema getMiningSchema() {
		return mMiningSchema;
	}

	public ModelStats getModelStats() {
		return mModelStats;
	}

	public void setModelStats(ModelStats modelStats) {
		this.mModelStats = modelStats;
	}

	public ModelExplanation getModelExplanation() {
		return mModelExplanation;
	}

	public void setModelExplanation(ModelExplanation modelExplanation) {
		this.mModelExplanation = modelExplanation;
	}

	/**
	 * @return the mExtension
	 */
	public Extension getExtension() {
		return mExtension;
	}

	/**
	 * @param mExtension the mExtension to set
	 */
	public void setExtension(Extension mExtension) {
		this.mExtension = mExtension;
	}

	public Output getOutput() {
		return mOutput;
	}

	public void setOutput(Output output) {
		this.mOutput = output;
	}
}
