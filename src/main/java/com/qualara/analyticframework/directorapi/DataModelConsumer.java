package com.qualara.analyticframework.directorapi;

import com.qualara.datamodel.DataModel;

/**
 * A director that needs the input data model; the framework calls setDataModel before init.
 */
public interface DataModelConsumer {
    void setDataModel(DataModel dataModel);
}
