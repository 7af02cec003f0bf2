package com.qualara.json;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.Reader;

/**
 * Reads JSON text into JObject and JArray trees.
 */
public class JsonDeflater {
    private final ObjectMapper mapper = new ObjectMapper();

    /**
     * The object the reader holds; IllegalArgumentException when the text is not a JSON object.
     */
    public JObject deflateObject(Reader reader) throws IOException {
        JsonNode node = mapper.readTree(reader);
        if (node == null || !node.isObject())
            throw new IllegalArgumentException("not a JSON object");
        return new JObject(node);
    }
}
