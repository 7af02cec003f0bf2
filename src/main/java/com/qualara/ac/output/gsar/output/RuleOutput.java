/*
 * Holds the rules of a GSAR model as parallel lists, so position i of ruleId, antecedent,
 * consequent, support, confidence, lift, deployability and antSupport all describe the same rule.
 * Antecedent and consequent store item ids, which ConditionPrediction.getStringItems turns into
 * text by looking them up in the items map. The class only stores what its setters receive, and
 * each field stays null until it is set. Callers must therefore fill every list to the same length
 * and in the same rule order.
 */
package com.qualara.ac.output.gsar.output;

import com.qualara.ac.output.gsar.data.ConditionPrediction;

import java.util.List;
import java.util.Map;

/**
 * The rules of a GSAR model, one entry per rule in each list, and the texts of their items by id.
 */
public class RuleOutput {
    private List<Integer> ruleId;
    private List<ConditionPrediction> antecedent;
    private List<ConditionPrediction> consequent;
    /**
     * Maps an item id to its text, which is the lookup ConditionPrediction.getStringItems takes.
     */
    private Map<Integer, String> items;
    private List<Double> support;
    private List<Double> confidence;
    private List<Double> lift;
    private List<Double> deployability;
    private List<Double> antSupport;

    /**
     * Getters return the stored list itself, so a caller's changes to it are visible here.
     */
    public List<Integer> getRuleId() {
        return ruleId;
    }

    public void setRuleId(List<Integer> ruleId) {
        this.ruleId = ruleId;
    }

    public List<ConditionPrediction> getAntecedent() {
        return antecedent;
    }

    public void setAntecedent(List<ConditionPrediction> antecedent) {
        this.antecedent = antecedent;
    }

    public List<ConditionPrediction> getConsequent() {
        return consequent;
    }

    public void setConsequent(List<ConditionPrediction> consequent) {
        this.consequent = consequent;
    }

    public Map<Integer, String> getItems() {
        return items;
    }

    public void setItems(Map<Integer, String> items) {
        this.items = items;
    }

    public List<Double> getSupport() {
        return support;
    }

    public void setSupport(List<Double> support) {
        this.support = support;
    }

    public List<Double> getConfidence() {
        return confidence;
    }

    public void setConfidence(List<Double> confidence) {
        this.confidence = confidence;
    }

    public List<Double> getLift() {
        return lift;
    }

    public void setLift(List<Double> lift) {
        this.lift = lift;
    }

    public List<Double> getDeployability() {
        return deployability;
    }

    public void setDeployability(List<Double> deployability) {
        this.deployability = deployability;
    }

    public List<Double> getAntSupport() {
        return antSupport;
    }

    public void setAntSupport(List<Double> antSupport) {
        this.antSupport = antSupport;
    }
}
