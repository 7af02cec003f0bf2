package com.qualara.analyticframework.api.pull;

/**
 * A named source of containers (model files and the like).
 */
public interface ContainerChannel {
    String getName();

    ContainerIterator getContainerIterator();
}
