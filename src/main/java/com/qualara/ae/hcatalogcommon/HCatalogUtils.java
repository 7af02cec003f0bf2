package com.qualara.ae.hcatalogcommon;

import com.qualara.utilities.i18n.LocException;

import java.util.Map;

import org.apache.hadoop.conf.Configuration;

/**
 * Helpers shared by the HCatalog components and the metastore service.
 */
public final class HCatalogUtils {

    private HCatalogUtils() {
    }

    /**
     * Copies every setting of the configuration into the map, replacing values the map has.
     */
    public static void mergeConfiguration(Configuration configuration, Map<String, String> map) {
        for (Map.Entry<String, String> entry : configuration) {
            map.put(entry.getKey(), entry.getValue());
        }
    }

    /**
     * A Hadoop configuration (defaults and site files) with the given settings over it.
     */
    static Configuration toConfiguration(Map<String, String> map) {
        Configuration configuration = new Configuration();
        if (map != null) {
            for (Map.Entry<String, String> entry : map.entrySet()) {
                if (entry.getValue() != null) {
                    configuration.set(entry.getKey(), entry.getValue());
                }
            }
        }
        return configuration;
    }

    /**
     * The failure to report for e: the localized exception nearest to the root of e's causes (one
     * the work itself threw, e.g. a missing table, rather than the wrapper of an authentication
     * layer), or the given exception when e carries none.
     */
    public static RuntimeException determineRootCauseException(Exception e, RuntimeException exception) {
        RuntimeException result = exception;
        for (Throwable t = e; t != null; t = t.getCause() == t ? null : t.getCause()) {
            if (t instanceof LocException) {
                result = (LocException) t;
            }
        }
        return result;
    }
}
