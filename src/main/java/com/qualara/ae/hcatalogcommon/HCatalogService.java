package com.qualara.ae.hcatalogcommon;

/**
 * The engine's HCatalog access, in the parts the components use: the schema of a table, its input
 * splits, the records of a split, and the writing of records.
 */
public class HCatalogService {

    private final HCatalogSchemaProvider schemaProvider = new HCatalogSchemaProvider();
    private final HCatalogInputSplitProvider inputSplitProvider = new HCatalogInputSplitProvider();
    private final HCatalogRecordProvider recordProvider = new HCatalogRecordProvider();
    private final HCatalogRecordConsumer recordConsumer = new HCatalogRecordConsumer();

    public HCatalogSchemaProvider getHCatalogSchemaProvider() {
        return schemaProvider;
    }

    public HCatalogInputSplitProvider getHCatalogInputSplitProvider() {
        return inputSplitProvider;
    }

    public HCatalogRecordProvider getHCatalogRecordProvider() {
        return recordProvider;
    }

    public HCatalogRecordConsumer getHCatalogRecordConsumer() {
        return recordConsumer;
    }
}
