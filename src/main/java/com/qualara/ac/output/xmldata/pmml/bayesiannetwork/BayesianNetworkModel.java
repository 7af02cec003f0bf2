/*
 * Describes a Bayesian network model with the same properties as the baseline model: a name, a
 * mining function, an algorithm name, a scorable flag, a MiningSchema, ModelStats,
 * ModelExplanation and Output. Every accessor only stores or returns a reference, so nothing is
 * validated or copied. Unset parts read as null.
 */
package com.qualara.ac.output.xmldata.pmml.bayesiannetwork;

import com.qualara.ac.output.xmldata.pmml.common.MiningSchema;
import com.qualara.ac.output.xmldata.pmml.common.ModelStats;
import com.qualara.ac.output.xmldata.pmml.common.Output;
import com.qualara.ac.output.xmldata.pmml.modelexplanation.ModelExplanation;

public class BayesianNetworkModel {

    /**
     * This enum is a separate type from the identically spelled enums in the other model classes,
     * so values cross between them only by constant name, for instance with valueOf(x.name()).
     */
    public enum MiningFunction {
        associationRules,
        sequences,
        classification,
        regression,
        clustering,
        timeSeries
    }

    private String mModelName;
    private MiningFunction mFunctionName;
    private String mAlgorithmName;
    private Boolean mIsScorable;
    private MiningSchema mMiningSchema;
    private ModelStats mModelStats;
    private ModelExplanation mModelExplanation;
    private Output mOutput;

    public String getModelName() {
        return mModelName;
    }

    public void setModelName(final String modelName) {
        this.mModelName = modelName;
    }

    public MiningFunction getFunctionName() {
        return mFunctionName;
    }

    public void setFunctionName(final MiningFunction functionName) {
        this.mFunctionName = functionName;
    }

    public String getAlgorithmName() {
        return mAlgorithmName;
    }

    public void setAlgorithmName(final String algorithmName) {
        this.mAlgorithmName = algorithmName;
    }

    /**
     * The flag is returned as a Boolean that may be null, so callers should test for null before
     * unboxing it.
     */
    public Boolean getIsScorable() {
        return mIsScorable;
    }

    public void setIsScorable(final Boolean isScorable) {
        this.mIsScorable = isScorable;
    }

    /**
     * The MiningSchema is kept by reference, so later changes made through the caller's object
     * also show here.
     */
    public void setMiningSchema(final MiningSchema miningSchema) {
        this.mMiningSchema = miningSchema;
    }

    public MiningSchema getMiningSchema() {
        return mMiningSchema;
    }

    public ModelStats getModelStats() {
        return mModelStats;
    }

    public void setModelStats(final ModelStats modelStats) {
        this.mModelStats = modelStats;
    }
    
    
    public ModelExplanation getModelExplanation() {
        return mModelExplanation;
    }

    public void setModelExplanation(final ModelExplanation modelExplanation) {
        this.mModelExplanation = modelExplanation;
    }

    
    public Output getOutput() {
        return mOutput;
    }

    public void setOutput(final Output output) {
        this.mOutput = output;
    }

}
