package com.qualara.ae.pyspark.submit;

import com.qualara.ae.executionshelldef.ExecutionTracker;
import com.qualara.ae.spark.utils.SparkJobMonitor;

/**
 * Follows the Spark tasks a Python script runs, of which about tasks are expected.
 */
public class PySparkJobMonitor extends SparkJobMonitor {

    public PySparkJobMonitor(ExecutionTracker tracker, int tasks) {
        super(tracker, tasks, 0);
    }
}
