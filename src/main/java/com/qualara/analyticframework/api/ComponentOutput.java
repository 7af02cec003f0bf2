package com.qualara.analyticframework.api;

import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.EmptyChannel;
import com.qualara.analyticframework.api.pull.RecordChannel;

/**
 * What one component of a stream hands to the application: its record channels, its container
 * channel and, for a component that hands nothing on, its empty channel; each may be null.
 */
public class ComponentOutput {
    private final Traversable<RecordChannel> recordChannels;
    private final ContainerChannel containerChannel;
    private final EmptyChannel emptyChannel;

    public ComponentOutput(Traversable<RecordChannel> recordChannels, ContainerChannel containerChannel,
            EmptyChannel emptyChannel) {
        this.recordChannels = recordChannels;
        this.containerChannel = containerChannel;
        this.emptyChannel = emptyChannel;
    }

    public Traversable<RecordChannel> getRecordChannels() {
        return recordChannels;
    }

    public ContainerChannel getContainerChannel() {
        return containerChannel;
    }

    public EmptyChannel getEmptyChannel() {
        return emptyChannel;
    }
}
