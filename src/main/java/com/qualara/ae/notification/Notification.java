package com.qualara.ae.notification;

import java.io.Serializable;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * STAND-IN: the notification model written so that the history cleaner and the execution plan
 * report run.
 * <p>
 * Something that happened in the engine: a type (e.g. "execution.finished") and properties
 * describing it, stamped with the time it was created.
 */
public class Notification implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String type;
    private final Map<String, Object> properties;
    private final long time;

    public Notification(String type, Map<String, ?> properties) {
        if (type == null || type.isEmpty()) {
            throw new IllegalArgumentException("A notification needs a type"); //$NON-NLS-1$
        }
        this.type = type;
        this.properties = Collections.unmodifiableMap(properties == null ? new LinkedHashMap<String, Object>()
                : new LinkedHashMap<String, Object>(properties));
        this.time = System.currentTimeMillis();
    }

    /**
     * @return what happened, e.g. "execution.finished"
     */
    public String getType() {
        return type;
    }

    /**
     * @return the properties, in the order given (read only)
     */
    public Map<String, Object> getProperties() {
        return properties;
    }

    /**
     * @return one property, or null
     */
    public Object get(String key) {
        return properties.get(key);
    }

    /**
     * @return when the notification was created, millis since 1970
     */
    public long getTime() {
        return time;
    }

    @Override
    public String toString() {
        return type + properties;
    }
}
