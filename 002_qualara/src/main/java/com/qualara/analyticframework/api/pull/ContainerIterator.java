package com.qualara.analyticframework.api.pull;

import com.qualara.analyticframework.api.container.ReadableContainer;

/**
 * Pulls containers one at a time; getProgress tells how far through them it is (0 to 1).
 */
public interface ContainerIterator {
    boolean hasNext();

    ReadableContainer next();

    float getProgress();
}
