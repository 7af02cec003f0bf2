/*
 * Stand-in for the JSON4J library (com.ibm.json.java), which no public registry serves. Written
 * from what this program calls; parsing and writing hand on to Jackson.
 */
package com.ibm.json.java;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

/**
 * A JSON object: a map from names to String, Long, Double, Boolean, JSONObject, JSONArray or null.
 */
@SuppressWarnings("rawtypes")
public class JSONObject extends HashMap implements JSONArtifact {
    private static final long serialVersionUID = 1L;

    public static JSONObject parse(String json) throws IOException {
        return parse(new java.io.StringReader(json));
    }

    public static JSONObject parse(InputStream in) throws IOException {
        return parse(new InputStreamReader(in, StandardCharsets.UTF_8));
    }

    public static JSONObject parse(Reader reader) throws IOException {
        Object value = JsonConversion.fromNode(JsonConversion.MAPPER.readTree(reader), false);
        if (!(value instanceof JSONObject))
            throw new IOException("JSON text is not an object");
        return (JSONObject) value;
    }

    @Override
    public String serialize() {
        return JsonConversion.serialize(this, false);
    }

    public String serialize(boolean verbose) {
        return JsonConversion.serialize(this, verbose);
    }

    @Override
    public String toString() {
        return serialize();
    }
}
