package com.qualara.ae.hcatalogrecord;

import com.qualara.datamodel.DataModel;

import java.util.Map;

/**
 * What records are converted for writing with: the destination settings, among them hcatSchema
 * (the table's schema as HCatUtil serializes it), and the data model of the records.
 */
public interface HCatRecordContext {
    Map<String, String> getConfiguration();

    DataModel getDataModel();
}
