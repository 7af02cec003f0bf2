/*
 * Summarises how many records a model used and dropped, both unweighted and weighted, for a
 * records summary pivot table. extract reads the counts from the predictive summary of the first
 * StatXML PMML model, or from the data model when any of the four summary counts is absent. It
 * then derives totals and percentages, and flags a footnote when rows were dropped or a specific
 * notification key has entries. generate hands every field to the RecordsSummary.vm template and
 * wraps the JSON in a LeafJson, attaching resolved warning text when a footnote was flagged.
 */
package com.qualara.ac.outputcommon.output;

import com.qualara.ac.output.base.GeneratorBase;
import com.qualara.ac.output.base.InputContainer;
import com.qualara.ac.output.base.OutputSettingBase;
import com.qualara.ac.output.base.tree.LeafJson;
import com.qualara.ac.output.base.tree.NodeBase;
import com.qualara.ac.output.common.Notification;
import com.qualara.ac.output.common.TableGenerator;
import com.qualara.ac.output.xmldata.statxml.PMMLModel;
import com.qualara.ac.output.xmldata.statxml.StatXML;
import com.qualara.ac.output.xmldata.statxml.common.Counts;
import com.qualara.ac.outputcommon.data.ContainerType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RecordsSummary implements GeneratorBase {
    private Notification notification;
    /**
     * True only when the frequencyWeightField parameter is set and non-empty.
     */
    private boolean hasFrequencyWeight = false;
    private Integer unweightedCount;
    private Integer droppedCount;
    private Integer weightedCount;
    private Integer weightedDroppedCount;
    private Integer totalWeightedCount;
    private Integer totalUnweightedCount;
    /**
     * These percentages stay at their default 0.0 when the matching total is zero.
     */
    private double unweightedCountPercent;
    private double droppedCountPercent;
    private double weightedCountPercent;
    private double weightedDroppedCountPercent;

    private List<String> warningMsgKeys= new ArrayList<>();
    private List<String> footnotes=new ArrayList<>();
    private boolean hasFootnotes=false;

    @Override
    public Boolean extract(String outputWidgetName, OutputSettingBase outputSettings, InputContainer inputContainer) {
        StatXML statXML = (StatXML) inputContainer.getContainerWhithoutException(ContainerType.STATXML);
        if (statXML == null) {
            return false;
        }
        if (statXML.getParameterValue("frequencyWeightField") == null || statXML.getParameterValue("frequencyWeightField").length() <= 0) {
            hasFrequencyWeight = false;
        } else {
            hasFrequencyWeight = true;
        }
        // Only the first model is read; an absent or empty model list returns false.
        PMMLModel pmmlModel = null;
        List<PMMLModel> pmmlModels = statXML.getPMMLModelList();
        if (pmmlModels != null && !pmmlModels.isEmpty()) {
            pmmlModel = pmmlModels.get(0);
        }
        if (pmmlModel == null) {
            return false;
        }
        Counts counts = pmmlModel.getPredictiveSummary().getCounts();
        // If any of the four counts is null, all four come from the StatXML data model; otherwise
        // all four come from the predictive summary, so values from the two sources are never
        // mixed.
        if (counts.getTotalCount() == null || counts.getDroppedCount() == null || counts.getTotalFreq() == null || counts.getDroppedFreq() == null) {
            unweightedCount = statXML.getDataModel().getUnweightedCount();
            droppedCount = statXML.getDataModel().getDroppedCount();
            weightedCount = statXML.getDataModel().getWeightedCount();
            weightedDroppedCount = statXML.getDataModel().getWeightedDroppedCount();
        } else {
            unweightedCount = pmmlModel.getPredictiveSummary().getTotalCount();
            droppedCount = pmmlModel.getPredictiveSummary().getDroppedCount();
            weightedCount = pmmlModel.getPredictiveSummary().getTotalFreq();
            weightedDroppedCount = pmmlModel.getPredictiveSummary().getDroppedFreq();
        }
        // Each total is kept plus dropped; 90 kept and 10 dropped give a total of 100, and
        // percentages of 90.0 and 10.0.
        totalWeightedCount = weightedCount + weightedDroppedCount;
        totalUnweightedCount = unweightedCount + droppedCount;
        // A zero total skips the division and leaves both percentages at 0.0.
        if (0 != totalUnweightedCount) {
            unweightedCountPercent = unweightedCount.doubleValue() / totalUnweightedCount.doubleValue() * 100.0;
            droppedCountPercent = droppedCount.doubleValue() / totalUnweightedCount.doubleValue() * 100.0;
        }
        if (0 != totalWeightedCount) {
            weightedCountPercent = weightedCount.doubleValue() / totalWeightedCount.doubleValue() * 100.0;
            weightedDroppedCountPercent = weightedDroppedCount.doubleValue() / totalWeightedCount.doubleValue() * 100.0;
        }

        notification = (Notification) inputContainer.getContainerWhithoutException(ContainerType.NOTIFICATION);
        // Any dropped rows, weighted or unweighted, or entries under AEQLE0008W add the same key
        // once per call, both as a footnote and as a warning.
        if (notification.getValueByKey("AEQLE0008W").size() > 0 || (droppedCount > 0) || (weightedDroppedCount > 0)) {
            hasFootnotes=true;
            this.footnotes.add("AEQLE5002W");
            this.warningMsgKeys.add("AEQLE5002W");
        }
        return true;
    }

    @Override
    public Boolean validate() {
        return true;
    }

    @Override
    public NodeBase generate(TableGenerator generator) {
        Map<String, Object> output = new HashMap<>();
        output.put("hasFrequencyWeight", hasFrequencyWeight);
        output.put("unweightedCount", unweightedCount);
        output.put("droppedCount", droppedCount);
        output.put("unweightedCountPercent", unweightedCountPercent);
        output.put("droppedCountPercent", droppedCountPercent);
        output.put("weightedCount", weightedCount);
        output.put("weightedDroppedCount", weightedDroppedCount);
        output.put("weightedCountPercent", weightedCountPercent);
        // The template reads the weighted dropped percentage under this shorter key.
        output.put("weightedDroppedPercent", weightedDroppedCountPercent);
        output.put("totalWeightedCount", totalWeightedCount);
        output.put("totalUnweightedCount", totalUnweightedCount);
        output.put("hasFootnotes",hasFootnotes);
        output.put("footnotes", footnotes);
        output.put("warningMsg", warningMsgKeys);
        String json = generator.Generator("com/qualara/ac/outputcommon/vm/RecordsSummary.vm", output);

        // With a footnote, the warning texts are looked up through the generator's processor and
        // passed to the six-argument LeafJson; otherwise no message map is given.
        if(warningMsgKeys.size()>0) {
            Map<String, String> msgMap = new HashMap<>();
            for (String key : warningMsgKeys) {
                msgMap.put(key, generator.getProcessor().process(key));
            }
            return new LeafJson("RecordsSummary", LeafJson.JSON_TYPE.pivotTable,
                    "RecordsSummary", json, null, msgMap);
        }
        else {
            return new LeafJson("RecordsSummary", LeafJson.JSON_TYPE.pivotTable, "RecordsSummary",
                    json, null);
        }
    }
}
