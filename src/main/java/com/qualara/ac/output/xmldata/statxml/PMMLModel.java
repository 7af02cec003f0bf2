/*
 * Holds one model's data from the stat XML: identifiers (model ID, type, segment ID), diagnostics,
 * a predictive summary, messages, a training summary and string maps. Almost every member is a
 * plain accessor; the exception is diagnostics, stored as a list but read by default through
 * getModelDiagnostics, which hands back only the first entry, while getModelDiagnosticsAll exposes
 * the whole list.
 */
package com.qualara.ac.output.xmldata.statxml;

import com.qualara.ac.output.xmldata.copyright.Copyright;
import com.qualara.ac.output.xmldata.statxml.common.Message;
import com.qualara.ac.output.xmldata.statxml.common.StringMap;
import com.qualara.ac.output.xmldata.statxml.common.TrainingSummary;

import java.util.List;

/**
 * StatXML/PMMLModel xml part class
 * 
 */
@Copyright
public class PMMLModel {
    private String                   modelID;
    private String                   modelType;
    private String                   segmentID;
    /**
     * May hold several entries; callers that need more than the first must read them through
     * getModelDiagnosticsAll.
     */
    private List<ModelDiagnostics>   modelDiagnostics;
    private PredictiveSummary        predictiveSum;
    private List<Message>            messageList;
    private TrainingSummary          trainingSummary;
    private List<StringMap>          stringMapList;

    public String getModelID() {
        return modelID;
    }

    public void setModelID(String modelID) {
        this.modelID = modelID;
    }

    /**
     * return the first modelDiagnostics instance.
     * 
     * @return modelDiagnostics
     */
    public ModelDiagnostics getModelDiagnostics() {
        // A null or empty list yields null rather than throwing, so callers must null-check the
        // result.
        if (this.modelDiagnostics == null || this.modelDiagnostics.size() <= 0) {
            return null;
        }
        // Only index 0 is returned; with three diagnostics entries the second and third are
        // reachable only through getModelDiagnosticsAll.
        return this.modelDiagnostics.get(0);
    }

    /**
     * return modelDiagnostics list.
     * 
     * @return modelDiagnostics list
     */
    public List<ModelDiagnostics> getModelDiagnosticsAll() {
        // Returns the stored list itself, so changes made by the caller affect this model.
        return this.modelDiagnostics;
    }

    public void setModelDiagnostics(List<ModelDiagnostics> modelDiagnostics) {
        this.modelDiagnostics = modelDiagnostics;
    }

    public PredictiveSummary getPredictiveSummary() {
        return this.predictiveSum;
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

    public void setModelType(String modelType) {
        this.modelType = modelType;
    }

    public List<StringMap> getStringMapList() {
        return stringMapList;
    }

    public void setStringMapList(List<StringMap> stringMapList) {
        this.stringMapList = stringMapList;
    }

    public String getSegmentID() {
        return segmentID;
    }

    public void setSegmentID(String segmentID) {
        this.segmentID = segmentID;
    }
}
