package com.qualara.analyticframework.componentapi;

import com.qualara.analyticframework.api.ApplicationInfo;
import com.qualara.analyticframework.api.ContextProperties;
import com.qualara.analyticframework.api.MessageService;
import com.qualara.analyticframework.api.StreamExecutorService;
import com.qualara.analyticframework.api.container.ContainerService;
import com.qualara.analyticframework.api.temp.TempFileService;

import java.util.Random;

/**
 * What the framework gives a component: settings, services and the run's identity.
 */
public interface ComponentContext {
    String getExecutionId();

    int getContextSeed();

    String resolvePath(String path);

    ContextProperties getProperties();

    ApplicationInfo getApplicationInfo();

    ContainerService getContainerService();

    MessageService getMessageService();

    StreamExecutorService getStreamExecutorService();

    TempFileService getTempFileService();

    /**
     * True when the component runs only to report its output data model, without data.
     */
    boolean isNoDataMode();

    /**
     * A random number generator started from the seed: the same seed gives the same sequence, so
     * a component's random choices (e.g. sampling records) repeat from run to run. Each call gives
     * a new generator.
     */
    default Random getRandomizer(int seed) {
        return new Random(seed);
    }
}
