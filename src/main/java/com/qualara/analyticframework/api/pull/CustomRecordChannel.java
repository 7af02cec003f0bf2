package com.qualara.analyticframework.api.pull;

/**
 * A record channel that carries side data (shared data, statistics) rather than the stream's
 * records; AFUtils.filterOutCustomRecordChannels drops these.
 */
public interface CustomRecordChannel extends RecordChannel {
}
