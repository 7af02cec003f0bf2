/*
 * Serializes a table's columns to JSON through a Jackson generator over the writer passed in. Each
 * call to write creates a new generator and emits one more object to the same writer.
 */
package com.qualara.ae.hcatalogrecord;

import com.qualara.ae.hcatalogcommon.HCatalogSchema;

import java.io.IOException;
import java.io.Writer;

import org.apache.hive.hcatalog.data.schema.HCatFieldSchema;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;

/**
 * Writes an HCatalog schema as JSON: {"fields":[{"name":"id","type":"bigint"}, ...]}, the columns
 * in table order with their Hive types.
 */
public class HCatalogSchemaWriter {

    private final Writer writer;

    public HCatalogSchemaWriter(Writer writer) {
        this.writer = writer;
    }

    public void write(HCatalogSchema schema) throws IOException {
        // The generator is only flushed, never closed, so the writer stays open and the caller
        // must close it.
        JsonGenerator json = new JsonFactory().createGenerator(writer);
        json.writeStartObject();
        json.writeArrayFieldStart("fields"); //$NON-NLS-1$
        for (HCatFieldSchema column : schema.getHCatSchema().getFields()) {
            json.writeStartObject();
            json.writeStringField("name", column.getName()); //$NON-NLS-1$
            // getTypeString is the Hive type name, so types with parameters keep them, e.g.
            // varchar(20).
            json.writeStringField("type", column.getTypeString()); //$NON-NLS-1$
            json.writeEndObject();
        }
        json.writeEndArray();
        json.writeEndObject();
        json.flush();
    }
}
