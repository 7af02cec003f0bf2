package com.qualara.ae.hcatalogcommon;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.hadoop.conf.Configuration;

/**
 * The Hive settings the engine takes over from its own configuration (or the Hive component's
 * configuration files) into the Hive configuration it reaches the metastore with. An empty value
 * counts as unset.
 */
public enum HCatalogProperty {
    /** Thrift URIs of a remote metastore; unset means Hive's embedded metastore in this process. */
    URIS("hive.metastore.uris"), //$NON-NLS-1$
    SASL_ENABLED("hive.metastore.sasl.enabled"), //$NON-NLS-1$
    KERBEROS_PRINCIPAL("hive.metastore.kerberos.principal"), //$NON-NLS-1$
    LOCAL("hive.metastore.local"); //$NON-NLS-1$

    private final String propertyName;

    HCatalogProperty(String propertyName) {
        this.propertyName = propertyName;
    }

    public String getPropertyName() {
        return propertyName;
    }

    /**
     * @return the names of all properties, in declaration order
     */
    public static List<String> getPropertyNames() {
        List<String> names = new ArrayList<String>();
        for (HCatalogProperty property : values()) {
            names.add(property.propertyName);
        }
        return names;
    }

    /**
     * @return the value in the properties, or null when unset or empty
     */
    public String getString(Properties properties) {
        return properties == null ? null : emptyToNull(properties.getProperty(propertyName));
    }

    /**
     * @return the value in the configuration, or null when unset or empty
     */
    public String getString(Configuration configuration) {
        return emptyToNull(configuration.get(propertyName));
    }

    /**
     * Sets the value; a null or empty value leaves the configuration as it is.
     */
    public void setStrings(Configuration configuration, String value) {
        if (emptyToNull(value) != null) {
            configuration.setStrings(propertyName, value);
        }
    }

    public void setBoolean(Configuration configuration, boolean value) {
        configuration.setBoolean(propertyName, value);
    }

    /**
     * Sets "true" or "false" as the text says (ignoring case); a null or empty text leaves the
     * configuration as it is.
     */
    public void setBoolean(Configuration configuration, String value) {
        if (emptyToNull(value) != null) {
            configuration.setBoolean(propertyName, Boolean.parseBoolean(value.trim()));
        }
    }

    private static String emptyToNull(String value) {
        return value == null || value.trim().isEmpty() ? null : value;
    }
}
