package com.qualara.mapreduce.hadoop.job;

import com.qualara.utilities.classloading.ClassLoadingUtils;

/**
 * Helpers for building a job's parts where the job runs.
 */
public final class JobBuilder {

    private JobBuilder() {
    }

    /**
     * A new instance of the class named className, which must be a type.
     */
    public static <T> T makeInstance(String className, Class<T> type) {
        try {
            return ClassLoadingUtils.makeInstance(type, className);
        } catch (Exception e) {
            throw new IllegalStateException("Cannot create " + className, e);
        }
    }
}
