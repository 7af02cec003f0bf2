package com.qualara.ac.acbase.mr;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.utilities.functional.Tuple2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Helpers of the map-reduce plans and components: results keyed by name, shared data as a named
 * stream, and integer settings from the job properties.
 */
public class ACMapReduceUtils {

    private static final Logger log = Logger.getLogger(ACMapReduceUtils.class);

    /**
     * A modifiable map holding the one result under key. The map's value type is the one the
     * caller needs (any ACSerializable type the result belongs to).
     */
    public static <T extends ACSerializable> Map<String, T> createResults(String key, T result) {
        Map<String, T> results = new LinkedHashMap<String, T>();
        results.put(key, result);
        return results;
    }

    /**
     * The serialized form of data (what its writeObject writes) as shared data named name, as
     * plans hand it to their mappers and reducers; null when there is no data.
     */
    public static Tuple2<String, InputStream> generateSharedData(String name, ACSerializable data) {
        if (data == null) {
            return null;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            data.writeObject(new DataOutputStream(bytes));
        } catch (IOException e) {
            throw new ACException(e, ACMessages.SERIALIZATION_ERROR);
        }
        return new Tuple2<String, InputStream>(name, new ByteArrayInputStream(bytes.toByteArray()));
    }

    /**
     * The integer value of the property key: an Integer-valued entry or a string holding an
     * integer. Null when the key is absent or its value is no integer.
     */
    public static Integer getIntProperty(String key, Properties props) {
        if (props == null) {
            return null;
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
                log.debug("Property " + key + " is not an integer: " + value);
            }
        }
        return null;
    }
}
