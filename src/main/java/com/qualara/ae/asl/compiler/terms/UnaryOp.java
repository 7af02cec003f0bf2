/*
 * Checks and evaluates the two one-operand ASL operators, boolean not and numeric negation. check
 * infers the operand's type, requires bool or number, and stores the result type in the inherited
 * type field. evaluate then computes the value, handing negation to Values.negate and passing a
 * missing operand through as a missing result.
 */
package com.qualara.ae.asl.compiler.terms;

import com.qualara.ae.asl.AslCompilerMessages;
import com.qualara.ae.asl.compiler.Scope;
import com.qualara.ae.asl.compiler.TypeRules;
import com.qualara.ae.asl.compiler.types.BoolType;
import com.qualara.ae.asl.compiler.types.IntType;
import com.qualara.ae.asl.compiler.types.NumberType;
import com.qualara.ae.asl.compiler.types.RealType;
import com.qualara.ae.asl.compiler.types.Type;
import com.qualara.ae.asl.interpreter.Env;
import com.qualara.ae.asl.interpreter.Values;

/**
 * "not b" (bool) and "-x" (number). A missing operand gives a missing result.
 */
public class UnaryOp extends Term {

    public enum Operator {
        NOT("not"), NEGATE("-");

        private final String symbol;

        private Operator(String symbol) {
            this.symbol = symbol;
        }

        public String getSymbol() {
            return symbol;
        }
    }

    private final Operator operator;
    private final Term operand;

    public UnaryOp(int line, int column, Operator operator, Term operand) {
        super(line, column);
        this.operator = operator;
        this.operand = operand;
    }

    public Operator getOperator() {
        return operator;
    }

    public Term getOperand() {
        return operand;
    }

    @Override
    public Type check(Scope scope) {
        Type t = operand.check(scope);
        Type needed = operator == Operator.NOT ? BoolType.get() : NumberType.get();
        try {
            // A Clash with the needed type is reported as an operand type error that names the
            // operator symbol, the needed type and the found type.
            TypeRules.constrain(t, needed);
        } catch (TypeRules.Clash e) {
            throw mismatch(AslCompilerMessages.OPERAND_TYPE, operator.getSymbol(), needed, t);
        }
        Type known = TypeRules.known(t);
        if (operator == Operator.NOT)
            type = BoolType.get();
        else
            type = known == IntType.get() || known == RealType.get() ? known : NumberType.get();
        return type;
    }

    @Override
    public Object evaluate(Env env) {
        Object v = operand.evaluate(env);
        if (v == null)
            return null;
        // The cast to Boolean relies on check having required bool for not.
        return operator == Operator.NOT ? Boolean.valueOf(!((Boolean) v).booleanValue()) : Values.negate(v);
    }

    @Override
    protected Term[] getSubTerms() {
        return new Term[] { operand };
    }
}
