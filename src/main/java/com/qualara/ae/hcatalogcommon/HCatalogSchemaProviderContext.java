package com.qualara.ae.hcatalogcommon;

import java.util.Map;

/**
 * What the schema of a table is asked for with: the table, an optional partition filter and the
 * settings (Hive and Hadoop settings among them) to reach the metastore with.
 */
public interface HCatalogSchemaProviderContext {
    Map<String, String> getConfiguration();

    /**
     * @return the database, or null for "default"
     */
    String getDatabase();

    String getTableName();

    /**
     * @return a partition filter such as {@code year > 2010}, or null for all partitions
     */
    String getFilter();
}
