package com.qualara.ac.output.gsar.data;

import com.qualara.ac.output.xmldata.statxml.common.Coordinates;
import com.qualara.ac.output.xmldata.statxml.common.MultivariateData;

import java.util.ArrayList;
import java.util.List;

/**
 * The top rules of one dimension: their ids, ranked, and the unusualness of each.
 */
public class TopRule {
    private List<Integer> ruleId = new ArrayList<Integer>();
    private List<Double> unusualness = new ArrayList<Double>();

    /**
     * Reads the ranked rules from the "ruleId" and "unusualness" coordinates of the table.
     */
    public void setTopRule(MultivariateData table) {
        List<Coordinates> ids = table.getCoordinateByFeature("ruleId");
        List<Coordinates> values = table.getCoordinateByFeature("unusualness");
        ruleId = ids == null ? new ArrayList<Integer>() : ids.get(0).getArray().asIntListArray();
        unusualness = values == null ? new ArrayList<Double>() : values.get(0).getArray().asDoubleListArray();
    }

    public List<Integer> getRuleId() {
        return ruleId;
    }

    public void setRuleId(List<Integer> ruleId) {
        this.ruleId = ruleId;
    }

    public List<Double> getUnusualness() {
        return unusualness;
    }

    public void setUnusualness(List<Double> unusualness) {
        this.unusualness = unusualness;
    }

    public TopRule getTop10Rules() {
        return getTop10Rules(10);
    }

    /**
     * The first number rules, or all when there are fewer.
     */
    public TopRule getTop10Rules(Integer number) {
        TopRule top = new TopRule();
        int n = Math.min(number, ruleId.size());
        top.setRuleId(new ArrayList<Integer>(ruleId.subList(0, n)));
        top.setUnusualness(new ArrayList<Double>(unusualness.subList(0, Math.min(n, unusualness.size()))));
        return top;
    }
}
