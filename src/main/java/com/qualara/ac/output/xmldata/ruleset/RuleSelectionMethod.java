/*
 * Holds one criterion string for a rule set, kept and returned as given.
 */
package com.qualara.ac.output.xmldata.ruleset;

public class RuleSelectionMethod {

    private String criterion;

    public String getCriterion() {
        return criterion;
    }

    public void setCriterion(String criterion) {
        this.criterion = criterion;
    }
}
