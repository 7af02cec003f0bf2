package com.qualara.analyticframework.api;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Items keyed by stream component id (or "application"), in insertion order. Subclasses usually
 * fill it in an instance initializer with mapId.
 */
public class IdMapping<T> {
    private final Map<String, T> items = new LinkedHashMap<String, T>();

    public IdMapping() {
    }

    /**
     * A copy of other; a null other gives an empty mapping.
     */
    public IdMapping(IdMapping<T> other) {
        if (other != null)
            items.putAll(other.items);
    }

    /**
     * A mapping of one id to one item.
     */
    public IdMapping(String id, T item) {
        items.put(id, item);
    }

    public IdMapping(Map<String, T> items) {
        if (items != null)
            this.items.putAll(items);
    }

    /**
     * Maps id to item, replacing an earlier item of the same id.
     */
    public IdMapping<T> mapId(String id, T item) {
        items.put(id, item);
        return this;
    }

    /**
     * The item of id, or null.
     */
    public T getItem(String id) {
        return items.get(id);
    }

    public Set<String> getIdsSet() {
        return Collections.unmodifiableSet(items.keySet());
    }

    public Iterable<T> getItems() {
        return Collections.unmodifiableCollection(items.values());
    }

    @Override
    public String toString() {
        return "IdMapping" + items.keySet();
    }
}
