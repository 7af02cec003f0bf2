package com.qualara.analyticframework.directorapi;

import com.qualara.analyticframework.api.pull.ContainerChannel;

/**
 * A director that hands out containers of its own after its last postAnalyze.
 */
public interface ContainerProducerDirector {
    ContainerChannel getContainerChannel();
}
