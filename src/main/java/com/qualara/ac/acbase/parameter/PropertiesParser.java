package com.qualara.ac.acbase.parameter;

import java.util.Properties;

/**
 * Reads typed settings from job properties.
 */
public class PropertiesParser {

    private final Properties props;

    public PropertiesParser(Properties props) {
        this.props = props;
    }

    /**
     * The integer value of key (an Integer entry or a string holding an integer), or defaultValue
     * when the key is absent or its value is no integer.
     */
    public Integer getInt(String key, Integer defaultValue) {
        if (props == null) {
            return defaultValue;
        }
        Object value = props.get(key);
        if (value == null) {
            value = props.getProperty(key);
        }
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        if (value != null) {
            try {
                return Integer.valueOf(value.toString().trim());
            } catch (NumberFormatException e) {
                return defaultValue;
            }
        }
        return defaultValue;
    }
}
