package com.qualara.ae.asl.compiler.types;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The type of records: named fields, each with a type, written "{name: type, ...}" in ASL. Record
 * types are structural: a record type is a subtype of another when it has every field the other
 * names (it may have more), each with a subtype of the other's field type. A lambda over records
 * therefore accepts any record that has at least the fields it uses.
 */
public class RecordType extends Type {

    /**
     * One field of a record type: its name and type. A field whose type was erased has type null,
     * which accepts values of every type.
     */
    public static class FieldType {
        private final String name;
        private Type type;

        public FieldType(String name, Type type) {
            this.name = name;
            this.type = type;
        }

        public String getName() {
            return name;
        }

        public Type getType() {
            return type;
        }

        @Override
        public String toString() {
            return type == null ? name : name + ": " + type;
        }
    }

    private final List<FieldType> fields;

    public RecordType(List<FieldType> fields) {
        this.fields = new ArrayList<FieldType>(fields);
    }

    /**
     * The fields in order.
     */
    public List<FieldType> getFieldTypes() {
        return Collections.unmodifiableList(fields);
    }

    /**
     * The field with the name, or null when there is none. Names compare exactly.
     */
    public FieldType getFieldType(String name) {
        for (FieldType f : fields) {
            if (f.name.equals(name))
                return f;
        }
        return null;
    }

    /**
     * Forgets the types of the fields, keeping their names: afterwards the type accepts every record
     * that has fields of these names, whatever their types. A function whose argument is a record
     * of helpers is made to accept any helper record this way.
     */
    public void eraseFieldsTypes() {
        for (FieldType f : fields)
            f.type = null;
    }

    /**
     * For subclasses that build the type up: adds a field at the end.
     */
    protected FieldType addFieldType(String name, Type type) {
        FieldType f = new FieldType(name, type);
        fields.add(f);
        return f;
    }

    /**
     * For subclasses that narrow field types during inference.
     */
    protected void setFieldType(FieldType field, Type type) {
        field.type = type;
    }

    /**
     * The field names, comma separated, for messages.
     */
    public String getFieldNames() {
        StringBuilder sb = new StringBuilder();
        for (FieldType f : fields)
            sb.append(sb.length() == 0 ? "" : ", ").append(f.name);
        return sb.toString();
    }

    @Override
    public boolean isSubTypeOf(Type other) {
        if (other instanceof TypeVariable)
            return ((TypeVariable) other).acceptsAsSubType(this);
        if (other == this || other == AnyType.get())
            return true;
        if (!(other instanceof RecordType))
            return false;
        for (FieldType wanted : ((RecordType) other).fields) {
            FieldType mine = getFieldType(wanted.name);
            if (mine == null)
                return false;
            if (wanted.type != null && (mine.type == null || !mine.type.isSubTypeOf(wanted.type)))
                return false;
        }
        return true;
    }

    @Override
    public Type resolve() {
        List<FieldType> resolved = new ArrayList<FieldType>();
        boolean changed = false;
        for (FieldType f : fields) {
            Type t = f.type == null ? null : f.type.resolve();
            changed |= t != f.type;
            resolved.add(new FieldType(f.name, t));
        }
        return changed ? new RecordType(resolved) : this;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("{");
        for (int i = 0; i < fields.size(); i++)
            sb.append(i == 0 ? "" : ", ").append(fields.get(i));
        return sb.append('}').toString();
    }
}
