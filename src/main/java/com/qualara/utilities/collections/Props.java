package com.qualara.utilities.collections;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A set of properties where every key has one or more string values, e.g. the properties of a
 * graph vertex (category -> variable names). Iterating gives the keys in the order they were first
 * added.
 */
public class Props implements Iterable<String>, Serializable {

    private static final long serialVersionUID = -4402187358096314592L;

    private final LinkedHashMap<String, List<String>> values = new LinkedHashMap<String, List<String>>();

    public Props() {
    }

    /**
     * Adds a value to the key's values (a key may hold the same value twice).
     *
     * @return this, for chaining
     */
    public Props add(String key, String value) {
        List<String> list = values.get(key);
        if (list == null) {
            list = new ArrayList<String>();
            values.put(key, list);
        }
        list.add(value);
        return this;
    }

    /**
     * @return the key's values in the order added (read only); empty when the key is absent
     */
    public Collection<String> getValues(String key) {
        List<String> list = values.get(key);
        return list == null ? Collections.<String> emptyList() : Collections.unmodifiableList(list);
    }

    /**
     * @return the key's first value, or null when the key is absent
     */
    public String getValue(String key) {
        List<String> list = values.get(key);
        return list == null || list.isEmpty() ? null : list.get(0);
    }

    public boolean containsKey(String key) {
        return values.containsKey(key);
    }

    public int size() {
        return values.size();
    }

    /**
     * @return the keys (read only)
     */
    @Override
    public Iterator<String> iterator() {
        return Collections.unmodifiableSet(values.keySet()).iterator();
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Props && values.equals(((Props) obj).values);
    }

    @Override
    public int hashCode() {
        return values.hashCode();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("{"); //$NON-NLS-1$
        for (Map.Entry<String, List<String>> e : values.entrySet()) {
            if (sb.length() > 1)
                sb.append(", "); //$NON-NLS-1$
            sb.append(e.getKey()).append('=').append(e.getValue());
        }
        return sb.append('}').toString();
    }
}
