/*
 * Groups a rule set's selection method with its ordered list of simple rules. Both are plain
 * fields that are only filled and read through the accessors, with no checks.
 */
package com.qualara.ac.output.xmldata.ruleset;

import java.util.List;

public class RuleSet {

    private RuleSelectionMethod ruleSelectionMethod;
    private List<SimpleRule> simpleRuleList;

    public RuleSelectionMethod getRuleSelectionMethod() {
        return ruleSelectionMethod;
    }

    public void setRuleSelectionMethod(RuleSelectionMethod ruleSelectionMethod) {
        this.ruleSelectionMethod = ruleSelectionMethod;
    }

    public List<SimpleRule> getSimpleRuleList() {
        return simpleRuleList;
    }

    /**
     * The list reference is stored as passed, so later changes the caller makes to that list show
     * through getSimpleRuleList.
     */
    public void setSimpleRuleList(List<SimpleRule> simpleRuleList) {
        this.simpleRuleList = simpleRuleList;
    }
}
