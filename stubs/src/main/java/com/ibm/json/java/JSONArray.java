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
import java.util.ArrayList;

/**
 * A JSON array of String, Long, Double, Boolean, JSONObject, JSONArray or null elements.
 */
@SuppressWarnings("rawtypes")
public class JSONArray extends ArrayList implements JSONArtifact {
    private static final long serialVersionUID = 1L;

    public JSONArray() {
    }

    public JSONArray(int initialCapacity) {
        super(initialCapacity);
    }

    public static JSONArray parse(InputStream in) throws IOException {
        return parse(new InputStreamReader(in, StandardCharsets.UTF_8));
    }

    public static JSONArray parse(Reader reader) throws IOException {
        Object value = JsonConversion.fromNode(JsonConversion.MAPPER.readTree(reader), false);
        if (!(value instanceof JSONArray))
            throw new IOException("JSON text is not an array");
        return (JSONArray) value;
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
