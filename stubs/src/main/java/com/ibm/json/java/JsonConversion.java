/*
 * Stand-in for the JSON4J library (com.ibm.json.java), which no public registry serves. Written
 * from what this program calls; parsing and writing hand on to Jackson.
 */
package com.ibm.json.java;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

/**
 * Converts between Jackson trees and JSONObject/JSONArray: integers become Long, other numbers
 * Double, as the JSON4J callers expect.
 */
final class JsonConversion {
    static final ObjectMapper MAPPER = new ObjectMapper();

    private JsonConversion() {
    }

    static Object fromNode(JsonNode node, boolean ordered) {
        if (node == null || node.isNull())
            return null;
        if (node.isObject()) {
            JSONObject o = ordered ? new OrderedJSONObject() : new JSONObject();
            Iterator<Map.Entry<String, JsonNode>> it = node.fields();
            while (it.hasNext()) {
                Map.Entry<String, JsonNode> e = it.next();
                o.put(e.getKey(), fromNode(e.getValue(), ordered));
            }
            return o;
        }
        if (node.isArray()) {
            JSONArray a = new JSONArray();
            for (JsonNode n : node)
                a.add(fromNode(n, ordered));
            return a;
        }
        if (node.isBoolean())
            return node.booleanValue();
        if (node.isIntegralNumber())
            return node.longValue();
        if (node.isNumber())
            return node.doubleValue();
        return node.asText();
    }

    static JsonNode toNode(Object value) {
        JsonNodeFactory f = JsonNodeFactory.instance;
        if (value == null)
            return f.nullNode();
        if (value instanceof Map) {
            ObjectNode o = f.objectNode();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet())
                o.set(String.valueOf(e.getKey()), toNode(e.getValue()));
            return o;
        }
        if (value instanceof Iterable) {
            ArrayNode a = f.arrayNode();
            for (Object v : (Iterable<?>) value)
                a.add(toNode(v));
            return a;
        }
        if (value instanceof Boolean)
            return f.booleanNode((Boolean) value);
        if (value instanceof Long || value instanceof Integer || value instanceof Short || value instanceof Byte)
            return f.numberNode(((Number) value).longValue());
        if (value instanceof Number)
            return f.numberNode(((Number) value).doubleValue());
        return f.textNode(String.valueOf(value));
    }

    static String serialize(Object value, boolean verbose) {
        try {
            return verbose ? MAPPER.writerWithDefaultPrettyPrinter().writeValueAsString(toNode(value))
                    : MAPPER.writeValueAsString(toNode(value));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
