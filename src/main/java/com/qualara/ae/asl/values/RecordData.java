package com.qualara.ae.asl.values;

import com.qualara.ae.asl.compiler.types.RecordType;

/**
 * A record value of an ASL program: a lambda over records is applied to one of these, and "r.name"
 * reads a field of it.
 */
public interface RecordData {

    /**
     * The record's type, naming its fields. Records of one source share one type object.
     */
    RecordType getType();

    /**
     * The value of the field with the name, null when it is missing. The name must be one of the
     * type's fields.
     */
    Object getValue(String fieldName);
}
