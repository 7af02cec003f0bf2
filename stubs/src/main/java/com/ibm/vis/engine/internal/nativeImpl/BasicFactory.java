/*
 * Stand-in for the visualisation engine (com.ibm.vis), the maker's and not served. Written from
 * what the client views call.
 */
package com.ibm.vis.engine.internal.nativeImpl;

import com.ibm.json.java.JSONObject;

/**
 * Reads the JSON objects views exchange with the engine. Reading through a null or a non-object
 * gives null.
 */
public class BasicFactory {

    private BasicFactory() {
    }

    public static Object getItem(Object object, String key) {
        return object instanceof JSONObject ? ((JSONObject) object).get(key) : null;
    }

    public static boolean isObject(Object object) {
        return object instanceof JSONObject;
    }
}
