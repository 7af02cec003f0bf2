package com.qualara.analyticframework.api.pull;

import com.qualara.datamodel.DataModel;

/**
 * A named source of records described by a data model. Each getRecordIterator call starts a new
 * pass over the records.
 */
public interface RecordChannel {
    String getName();

    RecordIterator getRecordIterator();

    DataModel getDataModel();
}
