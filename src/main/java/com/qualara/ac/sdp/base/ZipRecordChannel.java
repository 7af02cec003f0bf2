package com.qualara.ac.sdp.base;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.analyticframework.api.pull.CustomRecordChannel;
import com.qualara.analyticframework.api.pull.KeyedRecordIterator;
import com.qualara.datamodel.DataModel;
import com.qualara.datamodel.Field;
import com.qualara.datamodel.Fields;
import com.qualara.datamodel.Measure;
import com.qualara.datamodel.Role;
import com.qualara.datamodel.Storage;

import java.util.Map;

/**
 * The channel SDPUtils.generateZipCustomRecordChannel returns: one keyed record per map entry,
 * whose single opaque field holds the zipped serialized value (see ZipRecordIterator).
 */
class ZipRecordChannel implements CustomRecordChannel {

    final String channelName;
    final Map<String, ACSerializable> vals;

    ZipRecordChannel(String channelName, Map<String, ACSerializable> vals) {
        this.channelName = channelName;
        this.vals = vals;
    }

    @Override
    public String getName() {
        return channelName;
    }

    @Override
    public KeyedRecordIterator getRecordIterator() {
        return new ZipRecordIterator(this);
    }

    /**
     * One opaque field, as readZipObject expects.
     */
    @Override
    public DataModel getDataModel() {
        return new DataModel.Builder().setFields(new Fields.Builder()
                .addField(new Field("BinaryBlock", Measure.TYPELESS, Storage.UNKNOWN, Role.NONE)).build()).build();
    }
}
