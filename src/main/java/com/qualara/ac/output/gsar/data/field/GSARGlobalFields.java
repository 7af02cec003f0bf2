package com.qualara.ac.output.gsar.data.field;

import java.util.HashMap;
import java.util.Map;

/**
 * The fields of a GSAR model by id, each with the name of the source it comes from.
 */
public class GSARGlobalFields {

    /**
     * A field and the source (e.g. the location table) it comes from.
     */
    public static class GSARField {
        private final String sourceName;

        public GSARField(String sourceName) {
            this.sourceName = sourceName;
        }

        public String getSourceName() {
            return sourceName;
        }
    }

    private final Map<String, GSARField> fields = new HashMap<String, GSARField>();

    public void addField(String id, GSARField field) {
        fields.put(id, field);
    }

    /**
     * The field with this id, or null.
     */
    public GSARField getField(String id) {
        return fields.get(id);
    }
}
