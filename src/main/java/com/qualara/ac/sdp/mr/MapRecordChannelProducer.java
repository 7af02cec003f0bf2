package com.qualara.ac.sdp.mr;

import com.qualara.analyticframework.api.pull.RecordChannel;

/**
 * A mapper whose output is a record channel of its own (sortable records the reducer reads in
 * order) instead of a map of serialized results.
 */
public interface MapRecordChannelProducer {

    RecordChannel getMapOutRecordChannel();
}
