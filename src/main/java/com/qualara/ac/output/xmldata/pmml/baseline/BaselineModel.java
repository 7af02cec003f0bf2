/*
 * Describes a baseline model as a bean: a name, a mining function, an algorithm name, a scorable
 * flag, and references to a MiningSchema, ModelStats, ModelExplanation and Output. Each setter
 * stores its argument unchanged and each getter returns it, so every property stays null until
 * set. Nothing checks that the parts agree with each other.
 */
package com.qualara.ac.output.xmldata.pmml.baseline;

import com.qualara.ac.output.xmldata.pmml.common.MiningSchema;
import com.qualara.ac.output.xmldata.pmml.common.ModelStats;
import com.qualara.ac.output.xmldata.pmml.common.Output;
import com.qualara.ac.output.xmldata.pmml.modelexplanation.ModelExplanation;

public class BaselineModel {

    /**
     * Because this enum is nested here, BaselineModel.MiningFunction is its own type. A value from
     * another model class's enum of the same name cannot be assigned and must be converted, for
     * example with valueOf(other.name()).
     */
    public enum MiningFunction {
        associationRules,
        sequences,
        classification,
        regression,
        clustering,
        timeSeries
    }

    /**
     * The fields carry an m prefix while the accessors drop it, so the property names read
     * modelName, functionName and so on.
     */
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
     * Boolean, not boolean, so null marks a flag that was never set; unboxing it in a condition
     * throws NullPointerException.
     */
    public Boolean getIsScorable() {
        return mIsScorable;
    }

    public void setIsScorable(final Boolean isScorable) {
        this.mIsScorable = isScorable;
    }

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
