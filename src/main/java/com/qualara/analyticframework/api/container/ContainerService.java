package com.qualara.analyticframework.api.container;

/**
 * Creates the containers a component or director writes its output into.
 */
public interface ContainerService {

    /**
     * @param name the container name; it becomes the container's "name" attribute
     * @param metaData further container attributes, e.g. a "mime-type" (may be null)
     * @return a new container, not yet opened
     */
    WritableContainer buildContainer(String name, MetaData metaData);
}
