package com.qualara.ae.asl.functions;

import com.qualara.ae.asl.AslCompilerMessages;
import com.qualara.ae.asl.compiler.FunctionDef;
import com.qualara.ae.asl.compiler.terms.Lambda;
import com.qualara.ae.asl.compiler.types.FunctionType;
import com.qualara.ae.asl.compiler.types.RecordType;
import com.qualara.ae.asl.compiler.types.Type;
import com.qualara.ae.asl.exception.CompilerException;
import com.qualara.ae.asl.exception.TypeMismatch;
import com.qualara.ae.asl.interpreter.Env;
import com.qualara.ae.asl.values.RecordData;

/**
 * The value of a lambda: its code with the environment it was created in. Applied to a record, it
 * first checks that the record has the fields the lambda uses, with fitting types (the record's
 * type is only known at run time, e.g. from the input's data model); a record type that passed is
 * not checked again, so records of one source are checked once.
 */
public class LambdaFunction implements FunctionDef {
    private final Lambda lambda;
    private final Env env;
    private volatile RecordType checkedRecordType;

    public LambdaFunction(Lambda lambda, Env env) {
        this.lambda = lambda;
        this.env = env;
    }

    public FunctionType getType() {
        return (FunctionType) lambda.getType();
    }

    /**
     * The lambda's body evaluated with the parameter bound to the argument.
     *
     * @throws CompilerException when the argument is a record without a field the lambda uses
     * @throws TypeMismatch when such a field has a type the lambda cannot use
     */
    public Object apply(Object argument) {
        if (argument instanceof RecordData)
            checkRecord(((RecordData) argument).getType());
        return lambda.getExpression().evaluate(env.bind(lambda.getParameter(), argument));
    }

    private void checkRecord(RecordType actual) {
        if (actual == checkedRecordType)
            return;
        Type expected = getType().getArgType();
        if (expected instanceof RecordType) {
            for (RecordType.FieldType wanted : ((RecordType) expected).getFieldTypes()) {
                RecordType.FieldType has = actual.getFieldType(wanted.getName());
                if (has == null)
                    throw new CompilerException(AslCompilerMessages.INPUT_FIELD_UNKNOWN, wanted.getName(),
                            actual.getFieldNames());
                if (wanted.getType() != null && (has.getType() == null || !has.getType().isSubTypeOf(wanted.getType())))
                    throw new TypeMismatch(AslCompilerMessages.INPUT_FIELD_TYPE, wanted.getName(),
                            has.getType() == null ? "any" : has.getType(), wanted.getType());
            }
        }
        checkedRecordType = actual;
    }

    @Override
    public String toString() {
        return "fn " + lambda.getParameter() + " : " + lambda.getType();
    }
}
