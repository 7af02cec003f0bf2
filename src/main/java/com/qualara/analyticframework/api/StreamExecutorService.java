package com.qualara.analyticframework.api;

import com.qualara.analyticframework.api.stream.ExecutionStream;

/**
 * Lets a director or component run a stream of its own.
 */
public interface StreamExecutorService {
    StreamExecutor build(ExecutionStream stream);
}
