/*
 * Stand-in for the JSON4J library (com.ibm.json.java), which no public registry serves. Written
 * from what this program calls; parsing and writing hand on to Jackson.
 */
package com.ibm.json.java;

import java.io.IOException;

/**
 * Parses JSON text of any kind.
 */
public final class JSON {

    private JSON() {
    }

    /**
     * The JSONObject or JSONArray the text holds.
     */
    public static JSONArtifact parse(String json) throws IOException {
        Object value = JsonConversion.fromNode(JsonConversion.MAPPER.readTree(json), false);
        if (!(value instanceof JSONArtifact))
            throw new IOException("JSON text is neither an object nor an array");
        return (JSONArtifact) value;
    }
}
