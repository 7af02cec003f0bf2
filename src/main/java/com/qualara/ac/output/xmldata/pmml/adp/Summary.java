/*
 * Pairs one ProcessingSummary with a list of StepSummary entries from the dictionary package.
 * AutomatedDataPreparation reaches it through its summary property.
 */
package com.qualara.ac.output.xmldata.pmml.adp;

import com.qualara.ac.output.xmldata.pmml.dictionary.StepSummary;

import java.util.List;

public class Summary {
    private ProcessingSummary processingSummary;
    private List<StepSummary> stepSummaryList;

    public ProcessingSummary getProcessingSummary() {
        return processingSummary;
    }

    public void setProcessingSummary(ProcessingSummary processingSummary) {
        this.processingSummary = processingSummary;
    }

    public List<StepSummary> getStepSummaryList() {
        return stepSummaryList;
    }

    /**
     * The list reference is kept as passed, with no copy or null check.
     */
    public void setStepSummaryList(List<StepSummary> stepSummaryList) {
        this.stepSummaryList = stepSummaryList;
    }
}
