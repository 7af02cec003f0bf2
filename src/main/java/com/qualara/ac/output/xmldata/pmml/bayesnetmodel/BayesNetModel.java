/*
 * Describes a model with the same bean properties as the other model classes plus two further
 * parts: ConditionalTables, which holds a ConditionalTable list, and a LinkSource. Both of those
 * use a names header and row objects whose semicolon-separated text is split by asStringArray. All
 * parts are held by reference and stay null until their setters run. No method checks that the
 * tables match the schema.
 */
package com.qualara.ac.output.xmldata.pmml.bayesnetmodel;

import com.qualara.ac.output.xmldata.pmml.common.MiningSchema;
import com.qualara.ac.output.xmldata.pmml.common.ModelStats;
import com.qualara.ac.output.xmldata.pmml.common.Output;
import com.qualara.ac.output.xmldata.pmml.modelexplanation.ModelExplanation;

public class BayesNetModel {

    /**
     * This is its own nested type, distinct from the MiningFunction enums of the other model
     * classes despite the identical constants.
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
    /**
     * Unlike the m-prefixed fields above, these two are named after their properties directly.
     */
    private ConditionalTables conditionalTables;
    private LinkSource linkSource;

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

    public ConditionalTables getConditionalTables() {
        return conditionalTables;
    }

    /**
     * Stores the reference as given; passing null removes the tables.
     */
    public void setConditionalTables(ConditionalTables conditionalTables) {
        this.conditionalTables = conditionalTables;
    }

    public LinkSource getLinkSource() {
        return linkSource;
    }

    /**
     * Stores the reference as given, with no copy or validation.
     */
    public void setLinkSource(LinkSource linkSource) {
        this.linkSource = linkSource;
    }

}
