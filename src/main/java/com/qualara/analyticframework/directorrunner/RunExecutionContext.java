/*
 * Provides a stand-alone execution context with a synthetic id drawn from a counter shared by
 * every instance, paths passed through as given, a fixed seed of 0, framework settings copied from
 * Config into one property map on each read, and a listener that writes framework messages to
 * log4j. The id is fixed once construction ends, while the properties are re-read from Config
 * whenever getProperties is called.
 */
package com.qualara.analyticframework.directorrunner;

import com.qualara.analyticframework.api.ContextProperties;
import com.qualara.analyticframework.api.ExecutionContext;
import com.qualara.analyticframework.api.Message;
import com.qualara.analyticframework.api.listeners.ExecutionListener;
import com.qualara.analyticframework.api.listeners.MessageListener;
import com.qualara.utilities.config.Config;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;

public class RunExecutionContext extends ExecutionContext {
    private static Logger log = Logger.getLogger(RunExecutionContext.class);

    /**
     * Static, so all instances in the class loader draw from one counter; getAndIncrement is
     * atomic, so contexts built on different threads still get distinct numbers.
     */
    private static AtomicInteger incrementalExecutionId = new AtomicInteger(0);
    /**
     * This initializer runs before any constructor body, so the first instance gets
     * "syntheticExecutionId_0", the next "syntheticExecutionId_1", and so on, whichever
     * constructor is used.
     */
    private String executionId = "syntheticExecutionId_" + String.valueOf(incrementalExecutionId.getAndIncrement());

    private static final String COMPONENT_FRAMEWORK_MAX_CACHE = "component.framework.max.cache";
    private static final String COMPONENT_FRAMEWORK_MAX_THREADS = "component.framework.max.threads";
    private static final String COMPONENT_FRAMEWORK_TEMP_PATH = "component.framework.temp.path";
    private static final String COMPONENT_FRAMEWORK_BIN_PATH = "component.framework.bin.path";
    private static final String AF_IO_CACHE_SIZE = "af.io.cache.size";

    /**
     * Protected so subclasses can add entries; getProperties overwrites the five Config keys on
     * every call, so a subclass value stored under one of those keys does not survive.
     */
    protected ContextProperties props = new ContextProperties();

    public RunExecutionContext() {
    }

    /**
     * The context of one Spark task (partition taskId): like the default context, with the task in
     * the execution id. Subclasses may put task settings into props.
     */
    public RunExecutionContext(int taskId) {
        // The counter has already advanced in the field initializer, so for a counter value of 3
        // and taskId 7 the id becomes "syntheticExecutionId_3_task7".
        this.executionId = executionId + "_task" + taskId;
    }

    @Override
    public String getExecutionId() {
        return executionId;
    }

    @Override
    public String resolvePath(String path) {
        return path;
    }

    @Override
    public int getContextSeed() {
        // Every instance reports the same seed, so anything seeded from the context behaves the
        // same from run to run.
        return 0;
    }

    @Override
    public ContextProperties getProperties() {
        // Config is read again on each call and the same props object is returned each time, so
        // every caller shares one map and sees the latest Config values.
        props.put(COMPONENT_FRAMEWORK_BIN_PATH, Config.getString(COMPONENT_FRAMEWORK_BIN_PATH));
        props.put(COMPONENT_FRAMEWORK_TEMP_PATH, Config.getString(COMPONENT_FRAMEWORK_TEMP_PATH));
        props.put(COMPONENT_FRAMEWORK_MAX_THREADS, Config.getInt(COMPONENT_FRAMEWORK_MAX_THREADS));
        props.put(COMPONENT_FRAMEWORK_MAX_CACHE, Config.getInt(COMPONENT_FRAMEWORK_MAX_CACHE));

        props.put(AF_IO_CACHE_SIZE, Config.getInt(AF_IO_CACHE_SIZE));
        return props;

    }

    @Override
    public ExecutionListener getExecutionListener() {
        // Each call builds a new listener; all messages are localized with the JVM default locale
        // before logging.
        return new MessageListener() {
            @Override
            public void onMessage(String moduleId, String entityId, Message message) {
                // Only TRACE, INFO and WARN have cases, so a message of any other type passes
                // through the switch without being logged.
                switch (message.getMsgType()) {
                    case TRACE:
                        log.trace(message.getLocMsg().getLocalizedMessage(Locale.getDefault()));
                        break;
                    case INFO:
                        log.info(message.getLocMsg().getLocalizedMessage(Locale.getDefault()));
                        break;
                    case WARN:
                        log.warn(message.getLocMsg().getLocalizedMessage(Locale.getDefault()));
                        break;
                }
            }
        };
    };

}
