package com.qualara.ac.output.gsar.data;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * One side of a rule, the antecedent or the consequent: the ids of its items.
 */
public class ConditionPrediction {
    private final List<Integer> items;

    public ConditionPrediction(List<Integer> items) {
        this.items = items;
    }

    public List<Integer> getItems() {
        return items;
    }

    /**
     * The texts of the items, by the texts of all items of the model.
     */
    public List<String> getStringItems(Map<Integer, String> itemTexts) {
        List<String> texts = new ArrayList<String>();
        for (Integer item : items)
            texts.add(itemTexts.get(item));
        return texts;
    }
}
