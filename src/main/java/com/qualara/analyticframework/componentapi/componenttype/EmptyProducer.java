package com.qualara.analyticframework.componentapi.componenttype;

import com.qualara.analyticframework.api.pull.EmptyChannel;

/**
 * A component whose work produces no channel; the framework calls compute() on its empty channel.
 */
public interface EmptyProducer {
    EmptyChannel getEmptyChannel();
}
