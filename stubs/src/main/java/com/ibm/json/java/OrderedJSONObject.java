/*
 * Stand-in for the JSON4J library (com.ibm.json.java), which no public registry serves. Written
 * from what this program calls; parsing and writing hand on to Jackson.
 */
package com.ibm.json.java;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * A JSON object that keeps its members in insertion order.
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public class OrderedJSONObject extends JSONObject {
    private static final long serialVersionUID = 1L;

    private final LinkedHashMap order = new LinkedHashMap();

    @Override
    public Object put(Object key, Object value) {
        order.put(key, value);
        return super.put(key, value);
    }

    @Override
    public Object remove(Object key) {
        order.remove(key);
        return super.remove(key);
    }

    @Override
    public void clear() {
        order.clear();
        super.clear();
    }

    @Override
    public Set keySet() {
        return new LinkedHashSet(order.keySet());
    }

    @Override
    public Collection values() {
        return new ArrayList(order.values());
    }

    @Override
    public Set<Map.Entry> entrySet() {
        return new LinkedHashSet(order.entrySet());
    }
}
