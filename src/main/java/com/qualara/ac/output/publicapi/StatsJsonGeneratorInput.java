/*
 * A mutable bag of inputs for stats JSON generation: model type, the stat XML and PMML zip
 * containers, an input container, pattern XML, TSDP text, output settings, locale, target info,
 * caller and model identifiers, and model and common-control HTML strings. Each setter only stores
 * the reference it is given and each getter returns it unchanged, with no validation or copying.
 * Several string fields start as "" and the others start as null. The inner TargetStats holds
 * numeric summaries and is created lazily by getTargetStats.
 */
package com.qualara.ac.output.publicapi;

import com.qualara.ac.output.base.InputContainer;
import com.qualara.ac.output.common.ModelType;
import com.qualara.analyticframework.api.container.ReadableContainer;

import java.util.Locale;

public class StatsJsonGeneratorInput {
    // Input related members
    ModelType modelType;
    /**
     * These fields are package-private, so classes in the same package can read or write them
     * directly without going through the setters.
     */
    ReadableContainer statXmlZipContainer;
    ReadableContainer pmmlZipContainer;
    InputContainer inputContainer;

    // Pattern related members
    String patternXml;

    // TSDP related members
    String tsdp;

    // Output related members
    String outputSetting;

    // Locale related members
    Locale locale;

    // variable related members
    String[] targetInfo;

    /**
     * Starts as "" so getModelAlgorithmName returns an empty string rather than null until it is
     * set, though setModelAlgorithmName(null) can still make it null.
     */
    String modelAlgrithmName = "";

    /**
     * These identifiers and strings also default to "", unlike mGraphicXML below, which stays null
     * until setGraphicXML is called.
     */
    String callerToken = "";
    String modelId = "";
    String callbackActionId = "";
    String mModelString = "";
    String mCommonControlHTML = "";
    String mGraphicXML;

    /**
     * A non-static inner class, so each instance keeps a reference to the enclosing input object;
     * every field is null until its setter runs.
     */
    public class TargetStats {
        /**
         * The value and frequency arrays are stored as given, with no check that their lengths
         * agree or that they hold no nulls.
         */
        Double[] mValues;
        Double[] mFrequencies;
        Double mMin;
        Double mMax;
        Double mMean;
        Double mStdDev;

        public Double[] getValues() {
            return mValues;
        }

        public void setValues(Double[] values) {
            this.mValues = values;
        }

        public Double[] getFrequencies() {
            return mFrequencies;
        }

        public void setFrequencies(Double[] frequencies) {
            this.mFrequencies = frequencies;
        }

        public Double getMin() {
            return mMin;
        }

        public void setMin(Double mMin) {
            this.mMin = mMin;
        }

        public Double getMax() {
            return mMax;
        }

        public void setMax(Double mMax) {
            this.mMax = mMax;
        }

        public Double getMean() {
            return mMean;
        }

        public void setMean(Double mMean) {
            this.mMean = mMean;
        }

        public Double getStdDev() {
            return mStdDev;
        }

        public void setStdDev(Double mStdDev) {
            this.mStdDev = mStdDev;
        }
    }

    /**
     * Left null until the first getTargetStats call creates it.
     */
    private TargetStats mTargetStats;

    /**
     * Creates the TargetStats on the first call and returns that same instance on later calls, so
     * callers fill it in place through its setters rather than replacing it.
     */
    public TargetStats getTargetStats() {
        if (null == mTargetStats) {
            mTargetStats = new TargetStats();
        }
        return mTargetStats;
    }

    public ModelType getModelType() {
        return modelType;
    }

    public void setModelType(ModelType modelType) {
        this.modelType = modelType;
    }

    public String getPatternXml() {
        return patternXml;
    }

    public void setPatternXml(String patternXml) {
        this.patternXml = patternXml;
    }

    public String getGraphicXML() {
        return mGraphicXML;
    }

    public void setGraphicXML(String mGraphicXML) {
        this.mGraphicXML = mGraphicXML;
    }

    public ReadableContainer getPMMLZipContainer() {
        return pmmlZipContainer;
    }

    public void setPMMLZipContainer(ReadableContainer pmmlZipContainer) {
        this.pmmlZipContainer = pmmlZipContainer;
    }

    public ReadableContainer getStatXmlZipContainer() {
        return statXmlZipContainer;
    }

    public void setStatXmlZipContainer(ReadableContainer statXmlZipContainer) {
        this.statXmlZipContainer = statXmlZipContainer;
    }

    public String getTSDP() {
        return tsdp;
    }

    public void setTSDP(String tsdp) {
        this.tsdp = tsdp;
    }

    public String getOutputSetting() {
        return outputSetting;
    }

    public void setOutputSetting(String outputSetting) {
        this.outputSetting = outputSetting;
    }

    public Locale getLocale() {
        return locale;
    }

    public void setLocale(Locale locale) {
        this.locale = locale;
    }

    public InputContainer getInputContainer() {
        return inputContainer;
    }

    public void setInputContainer(InputContainer inputContainer) {
        this.inputContainer = inputContainer;
    }

    /**
     * Stores the caller's array itself, so later changes the caller makes to its elements show
     * through getTargetInfo.
     */
    public void setTargetInfo(String[] target) {
        targetInfo = target;
    }

    public String[] getTargetInfo() {
        return targetInfo;
    }

    public void setModelAlgorithmName(String algName) {
        modelAlgrithmName = algName;
    }

    public String getModelAlgorithmName() {
        return modelAlgrithmName;
    }

    /**
     * @return the callerToken
     */
    public String getCallerToken() {
        return callerToken;
    }

    /**
     * @param callerToken
     *                the callerToken to set
     */
    public void setCallerToken(String callerToken) {
        this.callerToken = callerToken;
    }

    /**
     * @return the modelId
     */
    public String getModelId() {
        return modelId;
    }

    /**
     * @param modelId
     *                the modelId to set
     */
    public void setModelId(String modelId) {
        this.modelId = modelId;
    }

    /**
     * @return the callbackActionId
     */
    public String getCallbackActionId() {
        return callbackActionId;
    }

    /**
     * @param callbackActionId
     *                the callbackActionId to set
     */
    public void setCallbackActionId(String callbackActionId) {
        this.callbackActionId = callbackActionId;
    }

    /**
     * @param modelStr the model string
     */
    public void setModelString(String modelStr) {
        mModelString = modelStr;
    }

    public String getModelString() {
        return mModelString;
    }

    /**
     * @param htmlStr HTML string of common control
     */
    public void setCommonControlHTML(String htmlStr) {
        mCommonControlHTML = htmlStr;
    }

    public String getCommonControlHTML() {
        return mCommonControlHTML;
    }
}
