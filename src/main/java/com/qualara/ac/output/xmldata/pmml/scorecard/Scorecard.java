/*
 * Holds a scorecard model's settings: schema, output, statistics, explanation, names, an initial
 * score, reason-code options, a baseline score and method, and a scorable flag. Every member is a
 * plain getter or setter with no checks, so values are stored exactly as given. Numbers and flags
 * use boxed Double and Boolean, which start as null, so callers can tell an unset value from 0.0
 * or false. Enum fields limit the function name, the reason-code algorithm and the baseline method
 * to fixed sets of constants.
 */
package com.qualara.ac.output.xmldata.pmml.scorecard;

import com.qualara.ac.output.xmldata.pmml.common.MiningSchema;
import com.qualara.ac.output.xmldata.pmml.common.ModelStats;
import com.qualara.ac.output.xmldata.pmml.common.Output;
import com.qualara.ac.output.xmldata.pmml.modelexplanation.ModelExplanation;

public class Scorecard {
	private MiningSchema mMiningSchema;
	private Output mOutput;
	private ModelStats mModelStats;
	private ModelExplanation mModelExplanation;
	private String mModelName;
	private MiningFunction mFunctionName;
	private String mAlgorithmName;
	/**
	 * Null means no initial score was given; a primitive double would read as 0.0 instead.
	 */
	private Double mInitialScore;
	/**
	 * May be null, true or false. The reason-code algorithm and baseline fields are stored
	 * whatever this flag holds.
	 */
	private Boolean mUseReasonCodes;
	private ReasonCodeAlgorithm mReasonCodeAlgorithm;
	private Double mBaselineScore;
	private BaselineMethod mBaselineMethod;
	/**
	 * Null until set, so an unset flag is distinct from false.
	 */
	private Boolean mIsScorable;
	
	
	/**
	 * The setter takes this enum directly, so no text is parsed here and only these six names can
	 * be stored.
	 */
	public enum MiningFunction {
		associationRules, sequences, classification, regression, clustering, timeSeries
	}
	

	/**
	 * Only these two values can be stored for the reason-code algorithm.
	 */
	public enum ReasonCodeAlgorithm {
		pointsAbove, pointsBelow
	};

	/**
	 * Only these five values can be stored for the baseline method; the baseline score is a
	 * separate field.
	 */
	public enum BaselineMethod {max, min, mean, neutral, other};

	public String getModelName() {
		return mModelName;
	}

	public void setModelName(String modelName) {
		mModelName = modelName;
	}

	public MiningFunction getFunctionName() {
		return mFunctionName;
	}

	public void setFunctionName(MiningFunction functionName) {
		mFunctionName = functionName;
	}

	public String getAlgorithmName() {
		return mAlgorithmName;
	}

	public void setAlgorithmName(String algorithmName) {
		mAlgorithmName = algorithmName;
	}

	public Boolean getIsScorable() {
		return mIsScorable;
	}

	public void setIsScorable(Boolean isScorable) {
		mIsScorable = isScorable;
	}

	public void setMiningSchema(MiningSchema miningSchema) {
		mMiningSchema = miningSchema;
	}

	public MiningSchema getMiningSchema() {
		return mMiningSchema;
	}

	public ModelStats getModelStats() {
		return mModelStats;
	}

	public void setModelStats(ModelStats modelStats) {
		mModelStats = modelStats;
	}

	public ModelExplanation getModelExplanation() {
		return mModelExplanation;
	}

	public void setModelExplanation(ModelExplanation modelExplanation) {
		mModelExplanation = modelExplanation;
	}

	public Output getOutput() {
		return mOutput;
	}
	
	public void setOutput(Output output) {
		mOutput = output;
	}

	public Double getInitialScore() {
		return mInitialScore;
	}

	public void setInitialScore(Double initialScore) {
		mInitialScore = initialScore;
	}

	public Boolean getUseReasonCodes() {
		return mUseReasonCodes;
	}

	public void setUseReasonCodes(Boolean useReasonCodes) {
		mUseReasonCodes = useReasonCodes;
	}

	public ReasonCodeAlgorithm getReasonCodeAlgorithm() {
		return mReasonCodeAlgorithm;
	}

	public void setReasonCodeAlgorithm(ReasonCodeAlgorithm reasonCodeAlgorithm) {
		mReasonCodeAlgorithm = reasonCodeAlgorithm;
	}

	public Double getBaselineScore() {
		return mBaselineScore;
	}

	public void setBaselineScore(Double baselineScore) {
		mBaselineScore = baselineScore;
	}

	public BaselineMethod getBaselineMethod() {
		return mBaselineMethod;
	}

	public void setBaselineMethod(BaselineMethod baselineMethod) {
		mBaselineMethod = baselineMethod;
	}

}
