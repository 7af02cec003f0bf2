package com.qualara.ac.output.gsar.data.maplayer;

/**
 * The map layers of one rule: the events matching the whole rule, its antecedent and its
 * consequent, and whether the rule is drawn as scatter plots instead of on a map.
 */
public class MayLayerRule {
    private final MapLayerObjects ruleObjects = new MapLayerObjects();
    private final MapLayerObjects antObjects = new MapLayerObjects();
    private final MapLayerObjects consObjects = new MapLayerObjects();
    private boolean scatterPlots;

    public MapLayerObjects getRuleObjects() {
        return ruleObjects;
    }

    public MapLayerObjects getAntObjects() {
        return antObjects;
    }

    public MapLayerObjects getConsObjects() {
        return consObjects;
    }

    public boolean getScatterPlots() {
        return scatterPlots;
    }

    public void setScatterPlots(boolean scatterPlots) {
        this.scatterPlots = scatterPlots;
    }
}
