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
 * whose single opaque field holds the zipped serialized value (see SDPUtils$4$2). The first commit
 * held this anonymous class only through its inner classes; this is it, under the name they use.
 */
class SDPUtils$4 implements CustomRecordChannel {

    final String val$channelName;
    final Map<String, ACSerializable> val$vals;

    SDPUtils$4(String channelName, Map<String, ACSerializable> vals) {
        this.val$channelName = channelName;
        this.val$vals = vals;
    }

    @Override
    public String getName() {
        return val$channelName;
    }

    @Override
    public KeyedRecordIterator getRecordIterator() {
        return new SDPUtils$4$2(this);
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
