package com.qualara.ac.output.xmldata.pmml.supportvectormachine;

import com.qualara.ac.output.xmldata.pmml.common.MiningSchema;
import com.qualara.ac.output.xmldata.pmml.common.ModelStats;
import com.qualara.ac.output.xmldata.pmml.common.Output;
import com.qualara.ac.output.xmldata.pmml.modelexplanation.ModelExplanation;

import java.util.List;

/**
 * Model holder for a support vector machine. Every field starts null, so callers must check each
 * one before dereferencing it or unboxing it.
 */
public class SupportVectorMachineModel {
    private MiningSchema mMiningSchema;
    /**
     * The four kernel fields are independent. Setting one never clears another, so more than one
     * kernel can be set at the same time.
     */
    private RadialBasisKernelType mRadialBasisKernelType;
    private LinearKernelType mLinearKernelType;
    private PolynomialKernelType mPolynomialKernelType;
    private SigmoidKernelType mSigmoidKernelType;
    private List<SupportVectorMachine> mSupportVectorMachineList;
    private Output mOutput;
    private ModelStats mModelStats;
    private ModelExplanation mModelExplanation;
    
    /* attributes */
    
    private String mModelName;
    
    /**
     * This enum is its own type. It cannot be used in place of TextModel.MiningFunction, even
     * though the constants are the same.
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
    private Double mThreshold;
    
    public enum SVMRepresentation {
        SupportVectors, // SVM uses support vectors to represent the model.
        Coefficients // SVM uses coefficients rather than support vectors to represent the model
    }
    private SVMRepresentation mSvmRepresentation;

    public enum ClassificationMethod {
        OneAgainstAll, // One class against all others. This method produces as many functions as classes in the target.
        OneAgainstOne // n*(n-1)/2 classifying functions are used where n is the number of classes of the target.
    }
    /**
     * Null until a method is set. Either enum value may be stored whatever the mining function is.
     */
    private ClassificationMethod mClassificationMethod;
    private Boolean mMaxWins; // Applies only to classification. If it is "false" then the target values of the
                            // non-winning classes are used to compute the target value of the models producing them.
                            // If it is "true" then only the value of the winning class is taken into account.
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

    /**
     * Null until set. Unboxing it to a double before then throws NullPointerException.
     */
    public Double getThreshold() {
        return mThreshold;
    }

    public void setThreshold(Double threshold) {
        this.mThreshold = threshold;
    }

    public void setMiningSchema(MiningSchema miningSchema) {
        this.mMiningSchema = miningSchema;
    }

    public MiningSchema getMiningSchema() {
        return mMiningSchema;
    }

    public void setRadialBasisKernelType(RadialBasisKernelType radialBasisKernelType) {
        this.mRadialBasisKernelType = radialBasisKernelType;
    }

    public RadialBasisKernelType getRadialBasisKernelType() {
        return mRadialBasisKernelType;
    }
    
    public void setLinearKernelType(LinearKernelType linearKernelType) {
        this.mLinearKernelType = linearKernelType;
    }

    public LinearKernelType getLinearKernelType() {
        return mLinearKernelType;
    }
    
    public void setPolynomialKernelType(PolynomialKernelType polynomialKernelType) {
        this.mPolynomialKernelType = polynomialKernelType;
    }

    public PolynomialKernelType getPolynomialKernelType() {
        return mPolynomialKernelType;
    }
    
    public void setSigmoidKernelType(SigmoidKernelType sigmoidKernelType) {
        this.mSigmoidKernelType = sigmoidKernelType;
    }

    public SigmoidKernelType getSigmoidKernelType() {
        return mSigmoidKernelType;
    }
    
    /**
     * Stores the given list itself, not a copy. Later changes the caller makes to that list show
     * through getSupportVectorMachine.
     */
    public void setSupportVectorMachine(List<SupportVectorMachine> supportVectorMachineList) {
        this.mSupportVectorMachineList = supportVectorMachineList;
    }

    /**
     * Returns the stored list, or null if none was ever set.
     */
    public List<SupportVectorMachine> getSupportVectorMachine() {
        return mSupportVectorMachineList;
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
    
    public SVMRepresentation getSvmRepresentation() {
        return mSvmRepresentation;
    }

    public void setSvmRepresentation(SVMRepresentation svmRepresentation) {
        this.mSvmRepresentation = svmRepresentation;
    }

    public ClassificationMethod getClassificationMethod() {
        return mClassificationMethod;
    }

    public void setClassificationMethod(ClassificationMethod classificationMethod) {
        this.mClassificationMethod = classificationMethod;
    }

    /**
     * Null means the flag was never set. Using it directly as a condition unboxes it and throws
     * NullPointerException.
     */
    public Boolean getMaxWins() {
        return mMaxWins;
    }

    public void setMaxWins(Boolean maxWins) {
        this.mMaxWins = maxWins;
    }

    public Boolean getIsScorable() {
        return mIsScorable;
    }

    public void setIsScorable(Boolean isScorable) {
        this.mIsScorable = isScorable;
    }
}
