package com.qualara.ae.hcatalogmetastore;

import java.util.HashMap;
import java.util.Map;

import org.apache.hadoop.hive.metastore.api.Table;

/**
 * The processor for tables without type-specific handling: the table's parameters, then its
 * serde's parameters (such as a key-value store's kv.parent.key), which win.
 */
class UnknownParameterProcessor implements TableParameterProcessor {

    @Override
    public Map<String, String> extractProperties(Table table) {
        Map<String, String> properties = new HashMap<String, String>();
        if (table.getParameters() != null) {
            properties.putAll(table.getParameters());
        }
        if (table.getSd() != null && table.getSd().getSerdeInfo() != null
                && table.getSd().getSerdeInfo().getParameters() != null) {
            properties.putAll(table.getSd().getSerdeInfo().getParameters());
        }
        return properties;
    }
}
