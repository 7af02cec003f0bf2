package com.qualara.json;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.io.IOException;
import java.util.Map;
import java.util.Properties;

/**
 * Conversions between JSON text and Java structures.
 */
public class JsonHelper {

    private JsonHelper() {
    }

    /**
     * Turns a JSON object into Properties. A nested object becomes nested Properties stored under
     * its key (read it with get, not getProperty); other values are stored as their text (arrays
     * in JSON form). JSON null values are left out.
     * 
     * @param json
     *            JSON text of an object
     * @return the properties, or null when the text is null, empty or not a JSON object
     */
    public static Properties jsonToProps(String json) {
        if (json == null || json.trim().length() == 0) {
            return null;
        }
        try {
            return toProps(JSONObject.parse(json));
        } catch (IOException e) {
            return null;
        }
    }

    private static Properties toProps(JSONObject obj) {
        Properties props = new Properties();
        for (Object e : obj.entrySet()) {
            Map.Entry<?, ?> entry = (Map.Entry<?, ?>) e;
            Object value = entry.getValue();
            String key = String.valueOf(entry.getKey());
            if (value instanceof JSONObject) {
                props.put(key, toProps((JSONObject) value));
            } else if (value instanceof JSONArray) {
                props.setProperty(key, ((JSONArray) value).serialize());
            } else if (value != null) {
                props.setProperty(key, value.toString());
            }
        }
        return props;
    }
}
