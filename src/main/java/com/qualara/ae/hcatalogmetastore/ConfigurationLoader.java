package com.qualara.ae.hcatalogmetastore;

import com.qualara.ae.hadoopcommon.ConfigLocator;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;

/**
 * Reads the configuration files of a Hadoop component (such as Hive's hive-site.xml) into one map;
 * a later file's setting wins.
 */
final class ConfigurationLoader {

    private ConfigurationLoader() {
    }

    static Map<String, String> load(ConfigLocator.Component component) {
        Configuration configuration = new Configuration(false);
        for (File file : ConfigLocator.find(component)) {
            configuration.addResource(new org.apache.hadoop.fs.Path(file.toURI()));
        }
        Map<String, String> settings = new HashMap<String, String>();
        for (Map.Entry<String, String> entry : configuration) {
            settings.put(entry.getKey(), entry.getValue());
        }
        return settings;
    }
}
