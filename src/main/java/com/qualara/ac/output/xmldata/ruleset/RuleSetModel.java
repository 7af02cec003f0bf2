/*
 * Carries the parsed parts of a rule-set model: schema, output, statistics, explanation, names, a
 * scorable flag, the RuleSet and any extensions. Each part is a plain field with a getter and
 * setter and no validation, so any of them may be null until set. The one derived read is
 * getExtensionValue, which scans the extension list for a name and turns the matching value into a
 * Double, falling back to NaN.
 */
package com.qualara.ac.output.xmldata.ruleset;

import com.qualara.ac.output.xmldata.pmml.Extension;
import com.qualara.ac.output.xmldata.pmml.common.MiningSchema;
import com.qualara.ac.output.xmldata.pmml.common.ModelStats;
import com.qualara.ac.output.xmldata.pmml.common.Output;
import com.qualara.ac.output.xmldata.pmml.modelexplanation.ModelExplanation;

import java.util.List;

public class RuleSetModel {

    /**
     * Lists mining function names, but getFunctionName and setFunctionName here take and return a
     * String, not this enum, so callers may store any text.
     */
    public enum MiningFunction {
        associationRules,
        sequences,
        classification,
        regression,
        clustering,
        timeSeries
    }

    private MiningSchema mMiningSchema;
    private Output mOutput;
    private ModelStats mModelStats;
    private ModelExplanation mModelExplanation;
    private String mModelName;
    private String mFunctionName;
    private String mAlgorithmName;
    /**
     * A Boolean rather than a boolean, so null is a possible third state when the flag was never
     * set.
     */
    private Boolean mIsScorable;
    private RuleSet ruleSet;
    private List<Extension> extensionList;

    public String getModelName() {
        return mModelName;
    }

    public void setModelName(String modelName) {
        mModelName = modelName;
    }

    public String getFunctionName() {
        return mFunctionName;
    }

    public void setFunctionName(String functionName) {
        mFunctionName = functionName;
    }

    public String getAlgorithmName() {
        return mAlgorithmName;
    }

    public void setAlgorithmName(String algorithmName) {
        mAlgorithmName = algorithmName;
    }

    public RuleSet getRuleSet() {
        return ruleSet;
    }

    public void setRuleSet(RuleSet ruleSet) {
        this.ruleSet = ruleSet;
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

    public List<Extension> getExtensionList() {
        return extensionList;
    }

    public void setExtensionList(List<Extension> extensionList) {
        this.extensionList = extensionList;
    }

    /**
     * @param extName - name of extension
     * @return Double value from extension or NaN
     */
    public Double getExtensionValue(String extName) {
        // NaN remains the result when the list is null or empty, when no extension has the name,
        // or when every matching value fails to parse.
        Double result = Double.NaN;
        if ((extensionList != null) && (!extensionList.isEmpty())) {
            // The loop has no break, so when several extensions share the name the last parsable
            // one wins; for example values "1.5" then "2" give 2.0, while "1.5" then "x" give 1.5.
            for (Extension ext : extensionList) {
                // extName is the receiver of equals, so an extension whose name is null simply
                // does not match, while a null extName throws NullPointerException once the list
                // is non-empty.
                if (extName.equals(ext.getName())) {
                    try {
                        // A value that does not parse leaves result unchanged, whether that is
                        // still NaN or an earlier match.
                        result = Double.parseDouble(ext.getValue());
                    } catch (NumberFormatException ex) {
                        // unparsable values are ignored
                    }
                }
            }
        }
        return result;
    }
}
