package com.qualara.ac.demux;

import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.pull.RecordChannel;

/**
 * How one record channel is fanned out to several consumers (demultiplexed): run hands out the
 * front channels, each of which delivers its share of the back channel's records.
 */
public interface DemuxStrategy {

    /**
     * The front channels over the given back channel.
     */
    Traversable<RecordChannel> run(RecordChannel in);

    /**
     * Asks the strategy to stop handing out records.
     */
    void stop();
}
