/*
 * Holds a regression model as a bean: scalar attributes, common child objects, a list of
 * regression tables and a list of targets, each exposed through a getter and setter with no
 * checks. Only the targets setter carries a @Path xpath, Targets/Target, which maps the children
 * of the Targets element straight into the list. Getters return the stored objects themselves, so
 * callers share them and can change them.
 */
package com.qualara.ac.output.xmldata.pmml.generalregression;

import com.qualara.ac.output.xmldata.copyright.Copyright;
import com.qualara.ac.output.xmldata.pmml.common.MiningSchema;
import com.qualara.ac.output.xmldata.pmml.common.ModelStats;
import com.qualara.ac.output.xmldata.pmml.common.Output;
import com.qualara.ac.output.xmldata.pmml.dictionary.Extension;
import com.qualara.ac.output.xmldata.pmml.modelexplanation.ModelExplanation;
import com.qualara.ac.output.xmlhelper.annotation.Path;

import java.util.ArrayList;
import java.util.List;

@Copyright
public class RegressionModel {
    private String modelName;
    private String functionName;
    private String algorithmName;
    private String targetFieldName;
    /**
     * Kept as a String, so any value is accepted as given; nothing here checks it against a fixed
     * set.
     */
    private String normalizationMethod;
    private String modelType;
    private Extension extension;

    // Elements
    private MiningSchema miningSchema;
    private Output output;

    private ModelStats modelStats;
    private ModelExplanation modelExplanation;
    /**
     * Unlike targets, this list has no initial value, so getRegressionTableList returns null until
     * setRegressionTableList runs; callers that iterate it must check for null first.
     */
    private List<RegressionTable> regressionTableList;
    /**
     * Starts as an empty ArrayList, so getTargets is non-null until setTargets stores null.
     */
    private List<Target> targets = new ArrayList<Target>();

    public String getModelName() {
        return modelName;
    }

    public void setModelName(String modelName) {
        this.modelName = modelName;
    }

    public String getFunctionName() {
        return functionName;
    }

    public void setFunctionName(String functionName) {
        this.functionName = functionName;
    }

    public String getAlgorithmName() {
        return algorithmName;
    }

    public void setAlgorithmName(String algorithmName) {
        this.algorithmName = algorithmName;
    }

    public String getTargetFieldName()
    {
        return targetFieldName;
    }

    public void setTargetFieldName(String targetFieldName)
    {
        this.targetFieldName = targetFieldName;
    }

    public String getNormalizationMethod()
    {
        return normalizationMethod;
    }

    public void setNormalizationMethod(String normalizationMethod)
    {
        this.normalizationMethod = normalizationMethod;
    }

    public String getModelType()
    {
        return modelType;
    }

    public void setModelType(String modelType)
    {
        this.modelType = modelType;
    }

    public Extension getExtension()
    {
        return extension;
    }

    public void setExtension(Extension extension)
    {
        this.extension = extension;
    }

    public MiningSchema getMiningSchema()
    {
        return miningSchema;
    }

    public void setMiningSchema(MiningSchema miningSchema)
    {
        this.miningSchema = miningSchema;
    }

    public Output getOutput()
    {
        return output;
    }

    public void setOutput(Output output)
    {
        this.output = output;
    }

    public ModelExplanation getModelExplanation() {
        return modelExplanation;
    }

    public void setModelExplanation(ModelExplanation modelExplanation) {
        this.modelExplanation = modelExplanation;
    }

    public ModelStats getModelStats() {
        return modelStats;
    }

    public void setModelStats(ModelStats modelStats) {
        this.modelStats = modelStats;
    }

    public List<RegressionTable> getRegressionTableList() {
        return regressionTableList;
    }

    public void setRegressionTableList(List<RegressionTable> regressionTableList) {
        this.regressionTableList = regressionTableList;
    }

    public List<Target> getTargets()
    {
        return targets;
    }

    /**
     * Relative xpath: each Target child of this model's Targets element becomes one list entry,
     * with no wrapper object in between.
     */
    @Path(xpath = "Targets/Target")
    public void setTargets(List<Target> targets)
    {
        this.targets = targets;
    }
}
