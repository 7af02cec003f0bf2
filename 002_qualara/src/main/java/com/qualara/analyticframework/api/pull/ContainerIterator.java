package com.qualara.analyticframework.api.pull;

import com.qualara.analyticframework.api.container.ReadableContainer;

/**
 * Pulls containers one at a time.
 */
public interface ContainerIterator {
    boolean hasNext();

    ReadableContainer next();
}
