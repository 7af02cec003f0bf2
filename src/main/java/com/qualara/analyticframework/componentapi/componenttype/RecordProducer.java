package com.qualara.analyticframework.componentapi.componenttype;

import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.pull.RecordChannel;

/**
 * A component whose output is record channels.
 */
public interface RecordProducer {
    Traversable<? extends RecordChannel> getRecordChannels();
}
