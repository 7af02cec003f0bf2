package com.qualara.ae.hcatalogcommon;

import org.apache.hive.hcatalog.data.HCatRecord;

/**
 * One record read from an HCatalog table: its values in the order of the table's columns.
 */
public class HCatalogRecord {

    private final HCatRecord hCatRecord;

    public HCatalogRecord(HCatRecord hCatRecord) {
        this.hCatRecord = hCatRecord;
    }

    /**
     * @return the value of the column at the position, as Hive holds it (Integer, Long, Double,
     *         String, java.sql.Date, java.sql.Timestamp ...), or null
     */
    public Object get(int position) {
        return hCatRecord.get(position);
    }

    public int size() {
        return hCatRecord.size();
    }
}
