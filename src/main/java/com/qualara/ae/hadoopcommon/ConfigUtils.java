package com.qualara.ae.hadoopcommon;

import com.qualara.utilities.config.Config;
import com.qualara.utilities.functional.Function1Unit;
import com.qualara.utilities.functional.Tuple2;

import java.io.File;

import org.apache.hadoop.conf.Configuration;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Builds the Hadoop configuration the engine talks to Hadoop with.
 */
public final class ConfigUtils {
    private static final Logger log = Logger.getLogger(ConfigUtils.class);

    /** Engine setting naming the folder of the cluster's *-site.xml files. */
    public static final String HADOOP_CONF_DIR = "hadoop.conf.dir"; //$NON-NLS-1$

    /** Site files read from the configuration folder, in this order. */
    private static final String[] SITE_FILES = { "core-site.xml", "hdfs-site.xml", "mapred-site.xml", "yarn-site.xml" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$

    /** Engine settings with these prefixes are Hadoop settings and are copied over. */
    private static final String[] HADOOP_PREFIXES = { "fs.", "dfs.", "hadoop.", "io.", "ipc.", "mapreduce.", "mapred.", "yarn." }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$

    private ConfigUtils() {
    }

    /**
     * A new configuration: Hadoop's defaults, then the site files of the folder named by the
     * engine setting hadoop.conf.dir (or the HADOOP_CONF_DIR environment variable), then the
     * engine settings whose names start like Hadoop's (fs., dfs., hadoop., io., ipc., mapreduce.,
     * mapred., yarn.), which win. Without any of these the default file system is the local one
     * (file:///).
     */
    public static Configuration buildConfiguration() {
        final Configuration conf = new Configuration();
        String confDir = Config.getString(HADOOP_CONF_DIR);
        if (confDir == null || confDir.trim().isEmpty()) {
            confDir = System.getenv("HADOOP_CONF_DIR"); //$NON-NLS-1$
        }
        if (confDir != null && !confDir.trim().isEmpty()) {
            for (String name : SITE_FILES) {
                File site = new File(confDir.trim(), name);
                if (site.isFile()) {
                    conf.addResource(new org.apache.hadoop.fs.Path(site.toURI()));
                    if (log.isEnabledFor(Level.DEBUG)) {
                        log.debug("ConfigUtils.buildConfiguration: added " + site); //$NON-NLS-1$
                    }
                }
            }
        }
        Config.filter(new Function1Unit<Tuple2<String, String>>() {
            @Override
            public void apply(Tuple2<String, String> entry) {
                if (isHadoopKey(entry._1()) && entry._2() != null) {
                    conf.set(entry._1(), entry._2());
                }
            }
        });
        return conf;
    }

    private static boolean isHadoopKey(String key) {
        for (String prefix : HADOOP_PREFIXES) {
            if (key.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }
}
