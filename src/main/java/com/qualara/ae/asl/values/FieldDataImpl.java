/*
 * Immutable holder of one field: the constructor stores name, type and value unchecked, and the
 * getters return them as given, so a null value stands for a missing field.
 */
package com.qualara.ae.asl.values;

import com.qualara.ae.asl.compiler.types.Type;

/**
 * A field given by its name, type and value.
 */
public class FieldDataImpl implements FieldData {
    private final String name;
    private final Type type;
    private final Object value;

    public FieldDataImpl(String name, Type type, Object value) {
        this.name = name;
        this.type = type;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public Type getType() {
        return type;
    }

    public Object getValue() {
        return value;
    }
}
