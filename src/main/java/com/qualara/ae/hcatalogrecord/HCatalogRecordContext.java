package com.qualara.ae.hcatalogrecord;

import com.qualara.ae.hcatalogcommon.HCatalogSchema;
import com.qualara.datamodel.DataModel;

import java.util.Properties;

/**
 * What records read from a table are converted with: the table's schema, the data model the
 * reader was given (or null) and the reader's settings.
 */
public interface HCatalogRecordContext {
    HCatalogSchema getHCatSchema();

    DataModel getDataModel();

    Properties getProperties();
}
