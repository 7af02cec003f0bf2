package com.qualara.ae.hcatalogcommon;

import org.apache.hive.hcatalog.data.HCatRecord;

/**
 * One record to write to an HCatalog table, its values in the order of the table's columns.
 */
public class HCatRecordProvider {

    private final HCatRecord hCatRecord;

    public HCatRecordProvider(HCatRecord hCatRecord) {
        this.hCatRecord = hCatRecord;
    }

    public HCatRecord getHCatRecord() {
        return hCatRecord;
    }
}
