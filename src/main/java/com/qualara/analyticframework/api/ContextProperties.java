package com.qualara.analyticframework.api;

import java.util.HashMap;

/**
 * Named settings an execution context hands to directors and components. Values may be strings,
 * numbers or null.
 */
public class ContextProperties extends HashMap<String, Object> {
    private static final long serialVersionUID = 1L;

    /**
     * The value as a string, or null when absent.
     */
    public String getAsString(String key) {
        Object value = get(key);
        return value == null ? null : value.toString();
    }

    /**
     * The value when it is of the type, otherwise null (also when absent).
     */
    public <T> T getAs(String key, Class<T> type) {
        Object value = get(key);
        return type.isInstance(value) ? type.cast(value) : null;
    }

    /**
     * The value as an Integer, parsing a string value; null when absent.
     */
    public Integer getInt(String key) {
        Object value = get(key);
        if (value == null)
            return null;
        if (value instanceof Number)
            return ((Number) value).intValue();
        return Integer.valueOf(value.toString().trim());
    }

    /**
     * The value as a Boolean (a Boolean, or text "true"/"false"); null when missing.
     */
    public Boolean getBoolean(String key) {
        Object value = get(key);
        if (value == null)
            return null;
        if (value instanceof Boolean)
            return (Boolean) value;
        return Boolean.valueOf(value.toString().trim());
    }
}
