package com.qualara.json;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A JSON object. Each getter gives the member of that name when it has the type asked for, and
 * null otherwise (also when there is no such member): getInt only for integral numbers, getDouble
 * for any number.
 */
public class JObject {
    private final JsonNode node;

    JObject(JsonNode node) {
        this.node = node;
    }

    /** The member names, in the order of the text. */
    public List<String> getFields() {
        List<String> names = new ArrayList<String>();
        for (Iterator<String> it = node.fieldNames(); it.hasNext();)
            names.add(it.next());
        return names;
    }

    public JArray getArray(String key) {
        return JArray.arrayOf(node.get(key));
    }

    public JObject getObject(String key) {
        return objectOf(node.get(key));
    }

    public Integer getInt(String key) {
        return JArray.intOf(node.get(key));
    }

    public Double getDouble(String key) {
        return JArray.doubleOf(node.get(key));
    }

    public Boolean getBoolean(String key) {
        return JArray.boolOf(node.get(key));
    }

    public String getString(String key) {
        return JArray.stringOf(node.get(key));
    }

    static JObject objectOf(JsonNode n) {
        return n != null && n.isObject() ? new JObject(n) : null;
    }

    @Override
    public String toString() {
        return node.toString();
    }
}
