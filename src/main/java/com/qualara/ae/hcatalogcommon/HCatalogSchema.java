package com.qualara.ae.hcatalogcommon;

import java.io.Serializable;

import org.apache.hive.hcatalog.data.schema.HCatSchema;

/**
 * The schema of an HCatalog table as the engine hands it on: the table's columns (data columns,
 * then partition columns) with their Hive types.
 */
public class HCatalogSchema implements Serializable {
    private static final long serialVersionUID = 1L;

    private final HCatSchema hCatSchema;

    public HCatalogSchema(HCatSchema hCatSchema) {
        this.hCatSchema = hCatSchema;
    }

    public HCatSchema getHCatSchema() {
        return hCatSchema;
    }

    @Override
    public String toString() {
        return hCatSchema.toString();
    }
}
