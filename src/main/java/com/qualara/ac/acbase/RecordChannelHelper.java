package com.qualara.ac.acbase;

import com.qualara.analyticframework.api.pull.CustomRecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;

import java.util.Map;

/**
 * The custom record channel helpers under this package's name (the older flat layout of acbase);
 * each method hands on to com.qualara.ac.acbase.channels.RecordChannelHelper and accepts maps of
 * any ACSerializable type.
 */
public class RecordChannelHelper {

    /**
     * A channel with exactly one record, under keyName, holding value.
     */
    public static CustomRecordChannel generateCustomRecordChannel(String channelName, String keyName,
            com.qualara.ac.acbase.serialization.ACSerializable value) {
        return com.qualara.ac.acbase.channels.RecordChannelHelper.generateCustomRecordChannel(channelName, keyName,
                value);
    }

    /**
     * A channel with one record per map entry, keyed by the entry's key.
     */
    public static CustomRecordChannel generateCustomRecordChannel(String channelName,
            Map<String, ? extends com.qualara.ac.acbase.serialization.ACSerializable> vals) {
        return com.qualara.ac.acbase.channels.RecordChannelHelper.generateCustomRecordChannel(channelName, asMap(vals));
    }

    /**
     * A channel that writes each map entry in blocks of at most 32 MiB, one record per block.
     */
    public static CustomRecordChannel generateCustomRecordChannelMultiChunks(String channelName,
            Map<String, ? extends com.qualara.ac.acbase.serialization.ACSerializable> vals) {
        return com.qualara.ac.acbase.channels.RecordChannelHelper.generateCustomRecordChannelMultiChunks(channelName,
                asMap(vals));
    }

    /**
     * Passes single-field records through and puts the blocks of chunked values back together.
     */
    public static RecordIterator filterOutCustomRecordIteratorMultiChunks(RecordIterator iterator) {
        return com.qualara.ac.acbase.channels.RecordChannelHelper.filterOutCustomRecordIteratorMultiChunks(iterator);
    }

    /**
     * The map seen with the value type the channels helper takes. The map's values are only read
     * through it (or set to null), so the view is safe for any ACSerializable value type.
     */
    @SuppressWarnings("unchecked")
    private static Map<String, com.qualara.ac.acbase.serialization.ACSerializable> asMap(
            Map<String, ? extends com.qualara.ac.acbase.serialization.ACSerializable> vals) {
        return (Map<String, com.qualara.ac.acbase.serialization.ACSerializable>) vals;
    }
}
