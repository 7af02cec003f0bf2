package com.qualara.json;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * A JSON array. Each getter gives the element at that index when it has the type asked for, and
 * null otherwise (also past the end): getInt only for integral numbers, getDouble for any number.
 */
public class JArray {
    private final JsonNode node;

    JArray(JsonNode node) {
        this.node = node;
    }

    public int getSize() {
        return node.size();
    }

    public JArray getArray(int index) {
        return arrayOf(node.get(index));
    }

    public JObject getObject(int index) {
        return JObject.objectOf(node.get(index));
    }

    public Integer getInt(int index) {
        return intOf(node.get(index));
    }

    public Double getDouble(int index) {
        return doubleOf(node.get(index));
    }

    public Boolean getBool(int index) {
        return boolOf(node.get(index));
    }

    public String getString(int index) {
        return stringOf(node.get(index));
    }

    static JArray arrayOf(JsonNode n) {
        return n != null && n.isArray() ? new JArray(n) : null;
    }

    static Integer intOf(JsonNode n) {
        return n != null && n.isIntegralNumber() && n.canConvertToInt() ? Integer.valueOf(n.intValue()) : null;
    }

    static Double doubleOf(JsonNode n) {
        return n != null && n.isNumber() ? Double.valueOf(n.doubleValue()) : null;
    }

    static Boolean boolOf(JsonNode n) {
        return n != null && n.isBoolean() ? Boolean.valueOf(n.booleanValue()) : null;
    }

    static String stringOf(JsonNode n) {
        return n != null && n.isTextual() ? n.textValue() : null;
    }

    @Override
    public String toString() {
        return node.toString();
    }
}
