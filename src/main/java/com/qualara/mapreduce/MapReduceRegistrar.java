package com.qualara.mapreduce;

import com.qualara.mapreduce.job.JobRunnerBuilder;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The engine's map-reduce runners by name ("spark", "hadoop" ...): runner modules register a
 * builder here once the registrar is there, and execution shells build the runner they use.
 */
public class MapReduceRegistrar {

    private final Map<String, JobRunnerBuilder> runners = new LinkedHashMap<String, JobRunnerBuilder>();

    public synchronized void registerMapReduceRunner(JobRunnerBuilder builder) {
        runners.put(builder.getName(), builder);
    }

    public synchronized void unRegisterMapReduceRunner(String name) {
        runners.remove(name);
    }

    /**
     * @return the builder registered under name, or null
     */
    public synchronized JobRunnerBuilder getMapReduceRunner(String name) {
        return runners.get(name);
    }
}
