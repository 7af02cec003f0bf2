package com.qualara.ae.spark;

import com.qualara.utilities.config.Config;

import java.util.HashSet;
import java.util.Set;

import org.apache.spark.api.java.JavaSparkContext;

/**
 * The libraries Spark tasks need besides Spark's own: the jars named by spark.libraries
 * (comma separated; local paths or paths of the Hadoop file system) are added to a context once.
 */
final class DependencyResolver {

    private static final Set<String> added = new HashSet<String>();

    private DependencyResolver() {
    }

    static synchronized void loadHdfsLibraries(JavaSparkContext jsc) {
        String libraries = Config.getString("spark.libraries");
        if (libraries == null)
            return;
        for (String jar : libraries.split("\\s*,\\s*"))
            if (!jar.isEmpty() && added.add(jar))
                jsc.addJar(jar);
    }

    static synchronized void reset() {
        added.clear();
    }
}
