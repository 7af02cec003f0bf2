/*
 * Builds a record from an array of fields, indexed by name in array order, and derives its
 * RecordType from the same fields in that order.
 */
package com.qualara.ae.asl.values;

import com.qualara.ae.asl.compiler.types.RecordType;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A record made of the given fields, e.g. the helper functions a component hands to a lambda.
 */
public class RecordDataImpl implements RecordData {
    private final Map<String, FieldData> fields = new LinkedHashMap<String, FieldData>();
    private final RecordType type;

    public RecordDataImpl(FieldData[] fields) {
        List<RecordType.FieldType> types = new ArrayList<RecordType.FieldType>();
        for (FieldData f : fields) {
            // A repeated name replaces the earlier field in the map, yet the type list still gets
            // one entry per array element.
            this.fields.put(f.getName(), f);
            types.add(new RecordType.FieldType(f.getName(), f.getType()));
        }
        this.type = new RecordType(types);
    }

    public RecordType getType() {
        return type;
    }

    public Object getValue(String fieldName) {
        FieldData f = fields.get(fieldName);
        // An unknown name gives null, the same as a field whose value is null.
        return f == null ? null : f.getValue();
    }
}
