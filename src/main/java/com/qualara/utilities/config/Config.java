package com.qualara.utilities.config;

import com.qualara.utilities.functional.Function1Unit;
import com.qualara.utilities.functional.Tuple2;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

/**
 * Process-wide settings. Values loaded with load() win over JVM system properties of the same
 * name; an absent key reads as null (or the given default).
 */
public final class Config {
    private static final Map<String, String> values = new TreeMap<String, String>();

    private Config() {
    }

    public static synchronized void load(Properties props) {
        for (String key : props.stringPropertyNames())
            values.put(key, props.getProperty(key));
    }

    public static synchronized String getString(String key) {
        String value = values.get(key);
        return value != null ? value : System.getProperty(key);
    }

    public static String getString(String key, String defaultValue) {
        String value = getString(key);
        return value != null ? value : defaultValue;
    }

    public static Integer getInt(String key) {
        String value = getString(key);
        return value == null || value.trim().isEmpty() ? null : Integer.valueOf(value.trim());
    }

    public static int getInt(String key, int defaultValue) {
        Integer value = getInt(key);
        return value != null ? value : defaultValue;
    }

    /**
     * @return the value as an Integer, or defaultValue when the key is absent or blank
     */
    public static Integer getInt(String key, Integer defaultValue) {
        Integer value = getInt(key);
        return value != null ? value : defaultValue;
    }

    public static Boolean getBoolean(String key) {
        String value = getString(key);
        return value == null ? null : Boolean.valueOf(value.trim());
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        Boolean value = getBoolean(key);
        return value != null ? value : defaultValue;
    }

    /**
     * @return the value as a Boolean, or defaultValue when the key is absent
     */
    public static Boolean getBoolean(String key, Boolean defaultValue) {
        Boolean value = getBoolean(key);
        return value != null ? value : defaultValue;
    }

    /**
     * Reads a value of the form "k1:v1,k2:v2" as a map, e.g. "clusterA:queue1, clusterB:queue2"
     * gives {clusterA=queue1, clusterB=queue2}. Keys and values are trimmed; an item without ':'
     * or with an empty key is skipped. An absent key gives an empty map.
     */
    public static Map<String, String> getStringMap(String key) {
        Map<String, String> map = new LinkedHashMap<String, String>();
        String value = getString(key);
        if (value == null)
            return map;
        for (String item : value.split(",")) {
            int colon = item.indexOf(':');
            if (colon < 0)
                continue;
            String k = item.substring(0, colon).trim();
            if (!k.isEmpty())
                map.put(k, item.substring(colon + 1).trim());
        }
        return map;
    }

    /**
     * Hands every loaded setting, as a (key, value) pair in key order, to the function. System
     * properties are not included.
     */
    public static void filter(Function1Unit<Tuple2<String, String>> function) {
        List<Tuple2<String, String>> pairs = new ArrayList<Tuple2<String, String>>();
        synchronized (Config.class) {
            for (Map.Entry<String, String> e : values.entrySet())
                pairs.add(new Tuple2<String, String>(e.getKey(), e.getValue()));
        }
        for (Tuple2<String, String> pair : pairs)
            function.apply(pair);
    }

    /**
     * The loaded settings as key=value lines.
     */
    public static synchronized String stringify() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : values.entrySet())
            sb.append(e.getKey()).append('=').append(e.getValue()).append('\n');
        return sb.toString();
    }
}
