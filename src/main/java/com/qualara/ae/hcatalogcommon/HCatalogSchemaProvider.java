package com.qualara.ae.hcatalogcommon;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hive.hcatalog.mapreduce.HCatInputFormat;

/**
 * Asks the metastore for the schema of a table.
 */
public class HCatalogSchemaProvider {

    /**
     * @return the table's schema
     * @throws IOException when the metastore cannot be reached, the table does not exist (the
     *             message then names NoSuchObjectException) or the filter is not valid
     */
    public HCatalogSchema getHCatalogSchema(HCatalogSchemaProviderContext context) throws IOException {
        Configuration configuration = HCatalogUtils.toConfiguration(context.getConfiguration());
        HCatInputFormat.setInput(configuration, context.getDatabase(), context.getTableName(), context.getFilter());
        return new HCatalogSchema(HCatInputFormat.getTableSchema(configuration));
    }
}
