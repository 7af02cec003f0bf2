package com.qualara.ae.asl.compiler.types;

import java.util.ArrayList;
import java.util.List;

/**
 * A record type still being inferred: the fields an expression was seen to use so far. Using a
 * further field adds it. Resolving gives the closed RecordType of the fields found.
 */
public class OpenRecordType extends RecordType {

    public OpenRecordType() {
        super(new ArrayList<FieldType>());
    }

    /**
     * The type of the field, adding the field with the given type when it is not there yet.
     */
    public Type require(String name, Type type) {
        FieldType f = getFieldType(name);
        return f != null ? f.getType() : addFieldType(name, type).getType();
    }

    /**
     * Replaces the type of a field that is there.
     */
    public void narrow(String name, Type type) {
        setFieldType(getFieldType(name), type);
    }

    @Override
    public Type resolve() {
        List<FieldType> resolved = new ArrayList<FieldType>();
        for (FieldType f : getFieldTypes())
            resolved.add(new FieldType(f.getName(), f.getType() == null ? null : f.getType().resolve()));
        return new RecordType(resolved);
    }
}
