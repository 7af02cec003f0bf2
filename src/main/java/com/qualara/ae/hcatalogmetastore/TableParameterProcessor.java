package com.qualara.ae.hcatalogmetastore;

import java.util.Map;

import org.apache.hadoop.hive.metastore.api.Table;

/**
 * Extracts the properties the metadata service reports for a table of one type.
 */
interface TableParameterProcessor {
    Map<String, String> extractProperties(Table table);
}
