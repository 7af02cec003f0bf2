/*
 * Summarizes one step: its key, how many features went in and came out, and the actions taken, all
 * held as plain values with no derived state.
 */
package com.qualara.ac.output.xmldata.pmml.dictionary;

import com.qualara.ac.output.xmldata.copyright.Copyright;

import java.util.List;

@Copyright
public class StepSummary {
    private String stepKey;
    /**
     * Feature counts are kept as strings exactly as set, so callers must parse them to compare or
     * add.
     */
    private String numOfInputFeatures;
    private String numOfOutputFeatures;
    /**
     * Holds the same Action type that an Extension carries singly; the list is stored as given and
     * is null until set.
     */
    private List<Action> actionList;

    public StepSummary() {
    }

    /**
     * @return the stepKey
     */
    public String getStepKey() {
        return stepKey;
    }

    /**
     * @param stepKey
     */
    public void setStepKey(String stepKey) {
        this.stepKey = stepKey;
    }

    /**
     * @return the numOfInputFeatures
     */
    public String getNumOfInputFeatures() {
        return numOfInputFeatures;
    }

    /**
     * @param numOfInputFeatures
     */
    public void setNumOfInputFeatures(String numOfInputFeatures) {
        this.numOfInputFeatures = numOfInputFeatures;
    }

    /**
     * @return the numOfOutputFeatures
     */
    public String getNumOfOutputFeatures() {
        return numOfOutputFeatures;
    }

    /**
     * @param numOfOutputFeatures
     */
    public void setNumOfOutputFeatures(String numOfOutputFeatures) {
        this.numOfOutputFeatures = numOfOutputFeatures;
    }

    /**
     *
     * @return actionList
     */
    public List<Action> getActionList() {
        return actionList;
    }

    /**
     *
     * @param actionList
     */
    public void setActionList(List<Action> actionList) {
        this.actionList = actionList;
    }
}
