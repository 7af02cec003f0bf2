/*
 * Stand-in for the visualisation engine (com.ibm.vis), the maker's and not served. Written from
 * what this program calls (the output library and the client views).
 */
package com.ibm.vis.engine.internal.nativeImpl;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

/**
 * Builds and reads the JSON objects and arrays views exchange with the engine. Reading through a
 * null, a non-object or an index out of range gives null (or a size of 0).
 */
public class BasicFactory {

    private BasicFactory() {
    }

    public static JSONObject createJSONObject() {
        return new JSONObject();
    }

    public static JSONArray createJSONArray() {
        return new JSONArray();
    }

    public static Object getItem(Object object, String key) {
        return object instanceof JSONObject ? ((JSONObject) object).get(key) : null;
    }

    @SuppressWarnings("unchecked")
    public static void put(JSONObject object, String key, Object value) {
        object.put(key, value);
    }

    public static int getJSONArraySize(JSONArray array) {
        return array == null ? 0 : array.size();
    }

    public static Object getArrayItem(JSONArray array, int index) {
        return array == null || index < 0 || index >= array.size() ? null : array.get(index);
    }

    @SuppressWarnings("unchecked")
    public static void add(JSONArray array, Object value) {
        array.add(value);
    }

    @SuppressWarnings("unchecked")
    public static void setAt(JSONArray array, Object value, int index) {
        array.set(index, value);
    }

    @SuppressWarnings("unchecked")
    public static void addAt(JSONArray array, Object value, int index) {
        array.add(index, value);
    }

    public static void removeAt(JSONArray array, int index) {
        array.remove(index);
    }

    public static boolean isObject(Object object) {
        return object instanceof JSONObject;
    }
}
