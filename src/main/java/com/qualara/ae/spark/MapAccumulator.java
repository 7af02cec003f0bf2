/*
 * Tells Spark how to merge the counter maps that tasks add. Each merge builds a new map that sums
 * the counts key by key, and every merge starts from an empty map as the zero.
 */
package com.qualara.ae.spark;

import java.util.HashMap;
import java.util.Map;

import org.apache.spark.AccumulatorParam;

/**
 * Adds up named counters (group/name to count) from Spark tasks.
 */
public class MapAccumulator implements AccumulatorParam<Map<String, Integer>> {

    private static final long serialVersionUID = 1L;

    @Override
    public Map<String, Integer> addAccumulator(Map<String, Integer> sum, Map<String, Integer> more) {
        return addInPlace(sum, more);
    }

    @Override
    public Map<String, Integer> addInPlace(Map<String, Integer> sum, Map<String, Integer> more) {
        // Works on a copy of sum, so neither map passed in is changed. A null count counts as 0:
        // for example {a:2} plus {a:3, b:null} gives {a:5, b:0}.
        Map<String, Integer> result = new HashMap<String, Integer>(sum);
        for (Map.Entry<String, Integer> e : more.entrySet()) {
            Integer old = result.get(e.getKey());
            result.put(e.getKey(), (old == null ? 0 : old) + (e.getValue() == null ? 0 : e.getValue()));
        }
        return result;
    }

    @Override
    public Map<String, Integer> zero(Map<String, Integer> initial) {
        return new HashMap<String, Integer>();
    }
}
