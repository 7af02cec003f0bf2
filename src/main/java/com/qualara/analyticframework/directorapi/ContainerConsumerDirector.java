package com.qualara.analyticframework.directorapi;

import com.qualara.analyticframework.api.pull.ContainerChannel;

/**
 * A director that reads input containers; the framework calls setContainers before init.
 */
public interface ContainerConsumerDirector {
    void setContainers(ContainerChannel containerChannel);
}
