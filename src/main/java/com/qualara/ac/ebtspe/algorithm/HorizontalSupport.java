package com.qualara.ac.ebtspe.algorithm;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * How many times each entity shows each pattern, by entity (its category index) and pattern id.
 */
public class HorizontalSupport {
    private final Map<Integer, Map<Integer, Integer>> support = new HashMap<Integer, Map<Integer, Integer>>();

    public void add(int entity, int patternID, int count) {
        Map<Integer, Integer> patterns = support.get(entity);
        if (patterns == null) {
            patterns = new TreeMap<Integer, Integer>();
            support.put(entity, patterns);
        }
        patterns.put(patternID, count);
    }

    /** The entities that show some pattern. */
    public Set<Integer> getEntityID() {
        return support.keySet();
    }

    /** The count of each pattern the entity shows, by pattern id. */
    public Map<Integer, Integer> getSupport(int entity) {
        return support.get(entity);
    }
}
