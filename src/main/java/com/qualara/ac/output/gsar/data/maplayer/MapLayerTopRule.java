package com.qualara.ac.output.gsar.data.maplayer;

import com.qualara.ac.output.xmldata.statxml.OutputXmlParameter;
import com.qualara.ac.output.xmldata.statxml.common.Coordinates;
import com.qualara.ac.output.xmldata.statxml.common.DataGroup;
import com.qualara.ac.output.xmldata.statxml.common.MultivariateData;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The map layers of the top rules, by rule id. Each data group described "RuleMap_<id>" holds a
 * multivariate table per layer ("rule", "antecedent", "consequent") whose "eventId" coordinates
 * list the events of that layer; a group without location ids is drawn as scatter plots.
 */
public class MapLayerTopRule {
    private final Map<Integer, MayLayerRule> rules = new HashMap<Integer, MayLayerRule>();

    public void addTopRules(List<DataGroup> dataGroups, Map<String, OutputXmlParameter> parameters,
            Map<String, String> geoContextLocSources) {
        if (dataGroups == null)
            return;
        for (DataGroup group : dataGroups) {
            if (group.getDescription() == null || !group.getDescription().startsWith("RuleMap_"))
                continue;
            MayLayerRule rule = new MayLayerRule();
            rule.setScatterPlots(geoContextLocSources == null || geoContextLocSources.isEmpty());
            add(group.getMultivariateData("rule"), rule.getRuleObjects());
            add(group.getMultivariateData("antecedent"), rule.getAntObjects());
            add(group.getMultivariateData("consequent"), rule.getConsObjects());
            rules.put(Integer.valueOf(group.getDescription().substring("RuleMap_".length())), rule);
        }
    }

    private static void add(MultivariateData layer, MapLayerObjects objects) {
        List<Coordinates> events = layer == null ? null : layer.getCoordinateByFeature("eventId");
        if (events != null) {
            for (Long id : events.get(0).getArray().asLongListArray())
                objects.addEvent(id);
        }
    }

    /**
     * The layers of the rule, or null.
     */
    public MayLayerRule getTopRules(Integer ruleId) {
        return rules.get(ruleId);
    }
}
