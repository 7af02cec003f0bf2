/*
 * Pairs a model's ID and type with its diagnostics, predictive summary, messages and training
 * summary, each a plain field with a getter and setter.
 */
package com.qualara.ac.output.xmldata.statxml;

import com.qualara.ac.output.xmldata.copyright.Copyright;
import com.qualara.ac.output.xmldata.statxml.common.Message;
import com.qualara.ac.output.xmldata.statxml.common.TrainingSummary;

import java.util.List;

/**
 * A PMML model with its diagnostics, predictive summary, messages and training summary.
 */

@Copyright
public class PMMLModel {

    /**
     * StatXML.getPMMLModelByID compares this ID with equals for each model it scans, so every
     * model reached in that scan needs a non-null ID.
     */
    private String modelID;
    /**
     * Likewise read by StatXML.getPMMLModelByType, which returns the first model whose type equals
     * the argument.
     */
    private String modelType;
    private ModelDiagnostics modelDiagnostics;
    /**
     * Exposed as getPredictiveSummary and setPredictiveSummary, despite the shorter field name.
     */
    private PredictiveSummary predictiveSum;

    private List<Message> messageList;

    private TrainingSummary trainingSummary;

    public String getModelID() {
        return modelID;
    }

    public void setModelID(String modelID) {
        this.modelID = modelID;
    }

    public ModelDiagnostics getModelDiagnostics() {
        return modelDiagnostics;
    }

    public void setModelDiagnostics(ModelDiagnostics modelDiagnostics) {
        this.modelDiagnostics = modelDiagnostics;
    }

    public PredictiveSummary getPredictiveSummary() {
        return predictiveSum;
    }

    public void setPredictiveSummary(PredictiveSummary pred) {
        this.predictiveSum = pred;
    }

    public List<Message> getMessageList() {
        return messageList;
    }

    public void setMessageList(List<Message> messageList) {
        this.messageList = messageList;
    }

    public void setTrainingSummary(TrainingSummary trainingSummary) {
        this.trainingSummary = trainingSummary;

    }

    public TrainingSummary getTrainingSummary() {
        return trainingSummary;
    }

    public String getModelType() {
        return modelType;
    }

    public void setModelType(String type) {
        this.modelType = type;
    }
}
