package com.qualara.ae.hcatalogcommon;

import com.qualara.datamodel.DataModel;

import java.util.Map;

/**
 * What records are written to a table with: the destination settings (databaseName, tableName,
 * hcatSchema, hcatWriteCtxPath ...) and the data model of the records.
 */
public interface HCatalogWriterContext {
    Map<String, String> getConfiguration();

    DataModel getDataModel();
}
