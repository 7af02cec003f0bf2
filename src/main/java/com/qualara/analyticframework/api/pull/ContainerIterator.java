package com.qualara.analyticframework.api.pull;

import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.container.ReadableContainer;

/**
 * Pulls containers one at a time; getProgress tells how far through them it is (0 to 1).
 */
public interface ContainerIterator extends Traversable<ReadableContainer> {
    boolean hasNext();

    ReadableContainer next();

    float getProgress();
}
