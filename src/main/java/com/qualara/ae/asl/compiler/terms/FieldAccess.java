/*
 * check() gets the field's type from TypeRules.fieldType, which can turn an untyped record into an
 * open record that requires the field. evaluate() reads the field from the RecordData value by
 * name.
 */
package com.qualara.ae.asl.compiler.terms;

import com.qualara.ae.asl.AslCompilerMessages;
import com.qualara.ae.asl.compiler.Scope;
import com.qualara.ae.asl.compiler.TypeRules;
import com.qualara.ae.asl.compiler.types.RecordType;
import com.qualara.ae.asl.compiler.types.Type;
import com.qualara.ae.asl.interpreter.Env;
import com.qualara.ae.asl.values.RecordData;

/**
 * "record.field": a field of a record, by name. The field of a missing record is missing.
 */
public class FieldAccess extends Term {
    private final Term record;
    private final String field;

    public FieldAccess(int line, int column, Term record, String field) {
        super(line, column);
        this.record = record;
        this.field = field;
    }

    public Term getRecord() {
        return record;
    }

    public String getField() {
        return field;
    }

    @Override
    public Type check(Scope scope) {
        Type t = record.check(scope);
        Type f;
        try {
            // When the record's type is still an open record, a field it lacks is added with a new
            // variable as its type rather than rejected.
            f = TypeRules.fieldType(t, field);
        } catch (TypeRules.Clash c) {
            throw mismatch(AslCompilerMessages.NOT_A_RECORD, t, field);
        }
        // A null type means a closed record without the field. The cast holds because fieldType
        // returns null only after finding a RecordType. The message lists the fields the record
        // does have.
        if (f == null)
            throw error(AslCompilerMessages.UNKNOWN_FIELD, field, ((RecordType) TypeRules.known(t)).getFieldNames());
        type = f;
        return type;
    }

    @Override
    public Object evaluate(Env env) {
        Object r = record.evaluate(env);
        // The cast relies on check() having proved that the value is a record.
        return r == null ? null : ((RecordData) r).getValue(field);
    }

    @Override
    protected Term[] getSubTerms() {
        return new Term[] { record };
    }
}
