/*
 * Holds the settings and parts of one Gaussian process model as a plain bean: a no-argument
 * constructor plus a getter and setter for each field, with no checks or derived values. Each
 * field starts null and stays null until its setter runs, so callers must allow for null from any
 * getter. Getters return the stored object itself rather than a copy.
 */
package com.qualara.ac.output.xmldata.pmml.gaussianprocess;

import com.qualara.ac.output.xmldata.pmml.common.MiningSchema;
import com.qualara.ac.output.xmldata.pmml.common.ModelStats;
import com.qualara.ac.output.xmldata.pmml.common.Output;
import com.qualara.ac.output.xmldata.pmml.modelexplanation.ModelExplanation;

public class GaussianProcessModel
{
    /**
     * The kinds of mining task a model can declare. The constants are spelled in lower camel case,
     * so Enum.valueOf matches only that exact spelling, for example "timeSeries" but not
     * "TIMESERIES".
     */
    public static enum MiningFunction
    {
        associationRules, sequences, classification, regression, clustering, timeSeries;
    }

    private String mModelName;
    private MiningFunction mFunctionName;
    private String mAlgorithmName;
    private String mOptimizer;
    /**
     * Boxed Boolean, so an unset flag (null) stays distinct from an explicit false; unboxing a
     * null result of getIsScorable into a boolean throws NullPointerException.
     */
    private Boolean mIsScorable;
    private MiningSchema mMiningSchema;
    private ModelStats mModelStats;
    private ModelExplanation mModelExplanation;
    private Output mOutput;

    public GaussianProcessModel()
    {
    }

    public String getModelName()
    {
        return mModelName;
    }

    public void setModelName(String modelName)
    {
        this.mModelName = modelName;
    }

    public MiningFunction getFunctionName()
    {
        return mFunctionName;
    }

    public void setFunctionName(MiningFunction functionName)
    {
        this.mFunctionName = functionName;
    }

    public String getAlgorithmName()
    {
        return mAlgorithmName;
    }

    public void setAlgorithmName(String algorithmName)
    {
        this.mAlgorithmName = algorithmName;
    }

    public String getOptimizer()
    {
        return mOptimizer;
    }

    public void setOptimizer(String optimizer)
    {
        this.mOptimizer = optimizer;
    }

    public Boolean getIsScorable()
    {
        return mIsScorable;
    }

    public void setIsScorable(Boolean isScorable)
    {
        this.mIsScorable = isScorable;
    }

    public void setMiningSchema(MiningSchema miningSchema)
    {
        this.mMiningSchema = miningSchema;
    }

    public MiningSchema getMiningSchema()
    {
        return mMiningSchema;
    }

    public ModelStats getModelStats()
    {
        return mModelStats;
    }

    public void setModelStats(ModelStats modelStats)
    {
        this.mModelStats = modelStats;
    }

    public ModelExplanation getModelExplanation()
    {
        return mModelExplanation;
    }

    public void setModelExplanation(ModelExplanation modelExplanation)
    {
        this.mModelExplanation = modelExplanation;
    }

    public Output getOutput()
    {
        return mOutput;
    }

    public void setOutput(Output output)
    {
        this.mOutput = output;
    }
}
