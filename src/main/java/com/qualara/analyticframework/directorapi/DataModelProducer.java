package com.qualara.analyticframework.directorapi;

import com.qualara.datamodel.DataModel;

/**
 * A director that reports the data model of its output records.
 */
public interface DataModelProducer {
    DataModel getDataModel();
}
