package com.qualara.analyticframework.componentapi.componenttype;

import com.qualara.analyticframework.api.pull.ContainerChannel;

/**
 * A component whose output is a channel of containers.
 */
public interface ContainerProducer {
    ContainerChannel getContainerChannel();
}
