package com.qualara.analyticframework.api;

import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.RecordChannel;

/**
 * What one component of a stream hands to the application: its record channels and its container
 * channel, either of which may be null.
 */
public class ComponentOutput {
    private final Traversable<? extends RecordChannel> recordChannels;
    private final ContainerChannel containerChannel;

    public ComponentOutput(Traversable<? extends RecordChannel> recordChannels, ContainerChannel containerChannel) {
        this.recordChannels = recordChannels;
        this.containerChannel = containerChannel;
    }

    public Traversable<? extends RecordChannel> getRecordChannels() {
        return recordChannels;
    }

    public ContainerChannel getContainerChannel() {
        return containerChannel;
    }
}
