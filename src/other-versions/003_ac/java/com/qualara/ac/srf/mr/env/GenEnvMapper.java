package com.qualara.ac.srf.mr.env;

import com.qualara.ac.srf.mr.RFMapper;
import com.qualara.analyticframework.api.pull.CustomRecordChannel;
import com.qualara.analyticframework.api.pull.KeyedRecord;
import com.qualara.analyticframework.api.pull.KeyedRecordIterator;
import com.qualara.datamodel.DataModel;
import com.qualara.datamodel.Field;
import com.qualara.datamodel.Fields;
import com.qualara.datamodel.Measure;
import com.qualara.datamodel.Role;
import com.qualara.datamodel.Storage;

/*
 * Mapper that emits no records; its channel only exposes a placeholder data model with a single dummy field.
 */
public class GenEnvMapper implements RFMapper {

    @Override
    public float getProgress() {
        // we are done processing input records, therefore progress is already at 100%
        return 1.0f;
    }

    @Override
    public CustomRecordChannel getRecordChannel() {
        // Each call builds a new channel, iterator and data model, so no state is shared between
        // calls.
        return new CustomRecordChannel() {

            @Override
            public String getName() {
                return "mapResultsChannel";
            }

            @Override
            public KeyedRecordIterator getRecordIterator() {
                // The iterator is empty from the start: hasNext always returns false, and next
                // returns null instead of a record.
                return new KeyedRecordIterator() {

                    @Override
                    public KeyedRecord next() {
                        // no more MapResultRecords from the mapper
                        return null;
                    }

                    @Override
                    public boolean hasNext() {
                        // no more MapResultRecords from the mapper since there are no more input records
                        return false;
                    }

                    @Override
                    public float getProgress() {
                        // we are done processing input records, therefore progress is already at 100%
                        return 1.0f;
                    }
                };
            }

            @Override
            public DataModel getDataModel() {
                return new DataModel() {
                    {
                        // The instance initializer assigns the inherited fields, so the model
                        // always holds exactly one typeless input field of unknown storage, never
                        // an empty list.
                        fields = new Fields(new Field("DUMMY_NAME", Measure.TYPELESS, Storage.UNKNOWN, Role.INPUT));
                    }
                };
            }
        };
    }
}
