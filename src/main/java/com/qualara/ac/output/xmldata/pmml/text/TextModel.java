/*
 * Holds the settings of a text model as plain mutable fields. These are the shared parts (mining
 * schema, output, model statistics, model explanation) plus model name, mining function, algorithm
 * name, term and document counts and a scorable flag. There is no logic, validation or required
 * call order. Every field starts null and each setter replaces the stored value, so a caller fills
 * in whichever parts it has and a reader must null-check each getter.
 */
package com.qualara.ac.output.xmldata.pmml.text;

import com.qualara.ac.output.xmldata.pmml.common.MiningSchema;
import com.qualara.ac.output.xmldata.pmml.common.ModelStats;
import com.qualara.ac.output.xmldata.pmml.common.Output;
import com.qualara.ac.output.xmldata.pmml.modelexplanation.ModelExplanation;

public class TextModel {
    private MiningSchema mMiningSchema;
    private Output mOutput;
    private ModelStats mModelStats;
    private ModelExplanation mModelExplanation;
    
    /* attributes */
    
    private String mModelName;
    
    /**
     * A nested enum separate from the same-named enum in SupportVectorMachineModel, so a value of
     * one cannot be assigned to the other without converting by name.
     */
    public enum MiningFunction {
        associationRules, // Association rules
        sequences, // Sequences
        classification, // Classifications and regressions
        regression, // Regression
        clustering, // Clustering models
        timeSeries // Time series models
    }
    private MiningFunction mFunctionName;
    private String mAlgorithmName;
    /**
     * Counts are boxed Integers, so an unset count is distinguishable from zero; unboxing one
     * before it is set throws NullPointerException.
     */
    private Integer mNumberOfTerms;
    private Integer mNumberOfDocuments;
    /**
     * Boxed Boolean where null means not set, distinct from false; test it with
     * Boolean.TRUE.equals rather than unboxing.
     */
    private Boolean mIsScorable;

    /* Getter And Setter */
    public String getModelName() {
        return mModelName;
    }

    public void setModelName(String modelName) {
        this.mModelName = modelName;
    }

    public MiningFunction getFunctionName() {
        return mFunctionName;
    }

    public void setFunctionName(MiningFunction functionName) {
        this.mFunctionName = functionName;
    }

    public String getAlgorithmName() {
        return mAlgorithmName;
    }

    public void setAlgorithmName(String algorithmName) {
        this.mAlgorithmName = algorithmName;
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

    public Integer getNumberOfTerms() {
        return mNumberOfTerms;
    }

    public void setNumberOfTerms(Integer numberOfTerms) {
        this.mNumberOfTerms = numberOfTerms;
    }

    public Integer getNumberOfDocuments() {
        return mNumberOfDocuments;
    }

    public void setNumberOfDocuments(Integer numberOfDocuments) {
        this.mNumberOfDocuments = numberOfDocuments;
    }

    public Boolean getIsScorable() {
        return mIsScorable;
    }

    public void setIsScorable(Boolean isScorable) {
        this.mIsScorable = isScorable;
    }
}
