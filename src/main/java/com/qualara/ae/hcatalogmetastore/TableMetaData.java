/*
 * Gathers what the metastore reports about one table into one object filled by chained
 * with-setters. Each setter stores its argument as given, without copying or checking, and returns
 * this, so the calls can come in any order. A repeated call replaces the earlier value. Of the
 * stored values, only the schema is read back here.
 */
package com.qualara.ae.hcatalogmetastore;

import com.qualara.ae.hcatalogmetastore.HCatalogMetaData.TableType;

import java.util.List;
import java.util.Map;

import org.apache.hadoop.hive.metastore.api.FieldSchema;
import org.apache.hadoop.hive.metastore.api.Table;

/**
 * What the metastore holds about a table: its columns, partition keys, storage location, type
 * and parameters.
 */
public class TableMetaData {
    private Map<String, String> tableParameters;
    private Map<String, String> serDeParameters;
    private List<FieldSchema> schema;
    private List<FieldSchema> partitions;
    private TableType tableType;
    private String location;
    /**
     * The metastore's Table object itself, kept beside the separate fields.
     */
    private Table table;

    public TableMetaData withTableParameters(Map<String, String> tableParameters) {
        this.tableParameters = tableParameters;
        return this;
    }

    public TableMetaData withSerDeParameters(Map<String, String> serDeParameters) {
        this.serDeParameters = serDeParameters;
        return this;
    }

    public TableMetaData withSchema(List<FieldSchema> schema) {
        this.schema = schema;
        return this;
    }

    public TableMetaData withPartitions(List<FieldSchema> partitions) {
        this.partitions = partitions;
        return this;
    }

    public TableMetaData withTableType(TableType tableType) {
        this.tableType = tableType;
        return this;
    }

    public TableMetaData withLocation(String location) {
        this.location = location;
        return this;
    }

    public TableMetaData withTable(Table table) {
        this.table = table;
        return this;
    }

    /**
     * @return the table's columns, partition keys included
     */
    public List<FieldSchema> getSchema() {
        // Returns the stored list itself, or null when withSchema was never called.
        return schema;
    }
}
