/*
 * Groups the result of an automated data preparation pass: one Summary plus a list of
 * UnivariateStats entries, each held by reference and null until its setter runs.
 */
package com.qualara.ac.output.xmldata.pmml.adp;

import com.qualara.ac.output.xmldata.pmml.common.UnivariateStats;

import java.util.List;

public class AutomatedDataPreparation {
    private Summary summary;
    private List<UnivariateStats> univariateStatsList;

    public Summary getSummary() {
        return summary;
    }

    public void setSummary(Summary summary) {
        this.summary = summary;
    }

    public List<UnivariateStats> getUnivariateStatsList() {
        return univariateStatsList;
    }

    /**
     * The list is stored as given, not copied, so later edits to the caller's list show through
     * here.
     */
    public void setUnivariateStatsList(List<UnivariateStats> univariateStatsList) {
        this.univariateStatsList = univariateStatsList;
    }
}
