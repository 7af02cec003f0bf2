package com.qualara.ae.pyspark.deploy;

import com.qualara.utilities.config.Config;

import java.io.File;

/**
 * Where the Python side of PySpark is: the PYTHONPATH scripts run with, from spark.python.path
 * (else the python folder under SPARK_HOME, with the zips of its lib folder).
 */
public final class PythonResolver {

    private static final PythonResolver INSTANCE = new PythonResolver();

    private PythonResolver() {
    }

    public static PythonResolver get() {
        return INSTANCE;
    }

    public String getPythonPath() {
        String path = Config.getString("spark.python.path");
        if (path != null)
            return path;
        String home = System.getenv("SPARK_HOME");
        if (home == null)
            return "";
        File python = new File(home, "python");
        StringBuilder sb = new StringBuilder(python.getAbsolutePath());
        File[] libs = new File(python, "lib").listFiles();
        for (File lib : libs == null ? new File[0] : libs)
            if (lib.getName().endsWith(".zip"))
                sb.append(File.pathSeparator).append(lib.getAbsolutePath());
        return sb.toString();
    }
}
