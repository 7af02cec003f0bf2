/*
 * Holds the parts of a naive Bayes model: model and algorithm names, a mining function from a
 * fixed enum, an optional threshold, a scorable flag, and the shared mining schema, output,
 * statistics and explanation parts. The wrapper types Double and Boolean let an absent threshold
 * or flag stay null instead of defaulting to 0.0 or false. No accessor validates or converts its
 * argument.
 */
package com.qualara.ac.output.xmldata.pmml.naivebayes;

import com.qualara.ac.output.xmldata.pmml.common.MiningSchema;
import com.qualara.ac.output.xmldata.pmml.common.ModelStats;
import com.qualara.ac.output.xmldata.pmml.common.Output;
import com.qualara.ac.output.xmldata.pmml.modelexplanation.ModelExplanation;

@SuppressWarnings("PMD")
public class NaiveBayesModel {
	
	/**
	 * Constant names are case-sensitive: Enum.valueOf on this type accepts only these exact
	 * spellings and throws IllegalArgumentException for any other string.
	 */
	public static enum MiningFunction{ associationRules, sequences, classification, regression, clustering, timeSeries };
	
	private String mModelName;
	
	private MiningFunction mFunctionName;
	
	private String mAlgorithmName;
	
	private Double mThreshold;
	
	private Boolean mIsScorable;
	
	private MiningSchema mMiningSchema;
	
	private Output mOutput;
	
	private ModelStats mModelStats;
	
	private ModelExplanation mModelExplanation;
	
	public String getModelName() {
		return mModelName;
	}
	
	public void setModelName(String modelName) {
		this.mModelName = modelName;
	}
	
	public MiningFunction getFunctionName() {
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
	
	public Double getThreshold() {
		return mThreshold;
	}
	
	public void setThreshold(Double threshold) {
		this.mThreshold = threshold;
	}
	
	public Boolean getIsScorable() {
		// Returns the wrapper itself, so unboxing a null flag into a boolean throws
		// NullPointerException.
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

	public Output getOutput() {
		return mOutput;
	}
	
	public void setOutput(Output output) {
		this.mOutput = output;
	}
}
