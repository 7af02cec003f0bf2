package com.qualara.ac.outputdeprecated.common;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One parameter of a requested output: a key and its value (a String, or an Object[] for a key
 * with several values).
 */
public class ParameterTuple {
    public enum ParameterKey {
        binXKey, binYKey, geoJsonName, json_type, locationFieldList, mapType, map_projection, rule_dimension,
        rule_dimension_number, targetField, vis_clazz
    }

    public enum ParameterValue {
        table, bar, curve, map, geoMap, layoutMap, hexBinMap, wordle, TopRules4Support, TopRules4Confidence,
        TopRules4Lift, TopRules4Deployability, TopRules4AntSupport, TopRules4CrossAll
    }

    private final ParameterKey key;
    private final Object value;

    public ParameterTuple(ParameterKey key, Object value) {
        this.key = key;
        this.value = value;
    }

    public ParameterKey getKey() {
        return key;
    }

    public Object getValue() {
        return value;
    }

    /**
     * The values by key; a repeated key keeps its last value.
     */
    public static Map<ParameterKey, Object> parse(List<ParameterTuple> parameters) {
        Map<ParameterKey, Object> map = new LinkedHashMap<ParameterKey, Object>();
        for (ParameterTuple tuple : parameters) {
            map.put(tuple.getKey(), tuple.getValue());
        }
        return map;
    }
}
