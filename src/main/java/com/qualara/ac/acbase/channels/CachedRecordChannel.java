package com.qualara.ac.acbase.channels;

import com.qualara.ac.acbase.ACConstants;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.datamodel.DataModel;
import com.qualara.datamodel.Field;
import com.qualara.datamodel.Fields;
import com.qualara.datamodel.Measure;
import com.qualara.datamodel.Role;
import com.qualara.datamodel.Storage;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.OpaqueVal;
import com.qualara.datarecord.Record;

/**
 * The channel named "cacheChannel" (ACConstants.CACHECHANNEL) that hands a CachedRecords on to
 * the next pass: it yields one record whose field 0 holds the cache, so the receiver takes it with
 * record.getField(0).getUnderlyingValue(). The cache itself is passed, not a copy, so this only
 * works between components of one process.
 */
public class CachedRecordChannel implements RecordChannel {

    private final CachedRecords cachedRecords;

    public CachedRecordChannel(CachedRecords cachedRecords) {
        this.cachedRecords = cachedRecords;
    }

    @Override
    public String getName() {
        return ACConstants.CACHECHANNEL;
    }

    @Override
    public DataModel getDataModel() {
        return new DataModel() {
            {
                this.fields = new Fields(new Field("CachedRecords", Measure.TYPELESS, Storage.UNKNOWN, Role.INPUT));
            }
        };
    }

    @Override
    public RecordIterator getRecordIterator() {
        final DataVal value = new CachedRecordsVal(cachedRecords);
        return new RecordIterator() {
            private boolean hasNext = true;

            @Override
            public boolean hasNext() {
                return hasNext;
            }

            @Override
            public Record next() {
                hasNext = false;
                return new Record() {
                    @Override
                    public DataVal getField(int index) {
                        return value;
                    }

                    @Override
                    public int getNumFields() {
                        return 1;
                    }
                };
            }

            @Override
            public float getProgress() {
                return hasNext ? 0f : 1f;
            }
        };
    }

    /**
     * An opaque value whose underlying value is the cache object.
     */
    static class CachedRecordsVal extends OpaqueVal {
        private static final long serialVersionUID = 1L;

        private final transient CachedRecords cachedRecords;

        CachedRecordsVal(CachedRecords cachedRecords) {
            this.cachedRecords = cachedRecords;
        }

        @Override
        public Object getUnderlyingValue() {
            return cachedRecords;
        }
    }
}
