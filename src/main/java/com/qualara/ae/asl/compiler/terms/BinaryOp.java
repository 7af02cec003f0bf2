package com.qualara.ae.asl.compiler.terms;

import com.qualara.ae.asl.AslCompilerMessages;
import com.qualara.ae.asl.compiler.Scope;
import com.qualara.ae.asl.compiler.TypeRules;
import com.qualara.ae.asl.compiler.types.BoolType;
import com.qualara.ae.asl.compiler.types.CodeType;
import com.qualara.ae.asl.compiler.types.NumberType;
import com.qualara.ae.asl.compiler.types.RealType;
import com.qualara.ae.asl.compiler.types.StringType;
import com.qualara.ae.asl.compiler.types.Type;
import com.qualara.ae.asl.interpreter.Env;
import com.qualara.ae.asl.interpreter.Values;

/**
 * An operator between two expressions. The rules:
 * <ul>
 * <li>and, or: bool operands, bool result;</li>
 * <li>==, !=: operands of one kind (numbers, strings, dates, times, timestamps, bools or code);
 * &lt;, &lt;=, &gt;, &gt;=: the same but not bools or code; bool result;</li>
 * <li>+, -, *, %: numbers; int when both operands are int, real when one is real, otherwise
 * number; / always gives real; + of two strings joins them, and code + string or code + code
 * appends lines to code.</li>
 * </ul>
 * An operand whose type is not known yet (a field of an untyped parameter) takes the kind of the
 * other operand, or number for arithmetic. At run time a missing operand gives a missing result,
 * except that false and x is false and true or x is true (three-valued logic).
 */
public class BinaryOp extends Term {

    public enum Operator {
        OR("or"), AND("and"), EQ("=="), NE("!="), LT("<"), LE("<="), GT(">"), GE(">="), ADD("+"), SUBTRACT("-"),
        MULTIPLY("*"), DIVIDE("/"), MODULO("%");

        private final String symbol;

        private Operator(String symbol) {
            this.symbol = symbol;
        }

        public String getSymbol() {
            return symbol;
        }

        public boolean isLogical() {
            return this == OR || this == AND;
        }

        public boolean isComparison() {
            return ordinal() >= EQ.ordinal() && ordinal() <= GE.ordinal();
        }
    }

    private final Operator operator;
    private final Term left;
    private final Term right;

    public BinaryOp(int line, int column, Operator operator, Term left, Term right) {
        super(line, column);
        this.operator = operator;
        this.left = left;
        this.right = right;
    }

    public Operator getOperator() {
        return operator;
    }

    public Term getLeft() {
        return left;
    }

    public Term getRight() {
        return right;
    }

    @Override
    public Type check(Scope scope) {
        Type lt = left.check(scope);
        Type rt = right.check(scope);
        try {
            if (operator.isLogical()) {
                TypeRules.constrain(lt, BoolType.get());
                TypeRules.constrain(rt, BoolType.get());
                type = BoolType.get();
            } else if (operator.isComparison()) {
                checkComparison(lt, rt);
                type = BoolType.get();
            } else {
                type = checkArithmetic(lt, rt);
            }
        } catch (TypeRules.Clash e) {
            throw mismatch(AslCompilerMessages.OPERAND_MISMATCH, operator.getSymbol(), lt, rt);
        }
        return type;
    }

    private void checkComparison(Type lt, Type rt) {
        Type lk = TypeRules.known(lt);
        Type rk = TypeRules.known(rt);
        if (lk == null && rk == null) {
            TypeRules.unify(lt, rt);
            return;
        }
        Type family = TypeRules.family(lk != null ? lk : rk);
        if (family == null || (operator != Operator.EQ && operator != Operator.NE && !TypeRules.isOrdered(family)))
            throw new TypeRules.Clash(lt, rt);
        if (lk == null)
            TypeRules.unify(lt, family);
        else if (rk == null)
            TypeRules.unify(rt, family);
        else if (TypeRules.family(rk) != family)
            throw new TypeRules.Clash(lt, rt);
    }

    private Type checkArithmetic(Type lt, Type rt) {
        Type lk = TypeRules.known(lt);
        Type rk = TypeRules.known(rt);
        if (operator == Operator.ADD && lk == CodeType.get()) {
            if (rk != CodeType.get())
                TypeRules.constrain(rt, StringType.get());
            return CodeType.get();
        }
        if (operator == Operator.ADD && (isString(lk) || isString(rk))) {
            TypeRules.constrain(lt, StringType.get());
            TypeRules.constrain(rt, StringType.get());
            return StringType.get();
        }
        TypeRules.constrain(lt, NumberType.get());
        TypeRules.constrain(rt, NumberType.get());
        return operator == Operator.DIVIDE ? RealType.get() : TypeRules.arithmetic(lt, rt);
    }

    private static boolean isString(Type t) {
        return t != null && t.isSubTypeOf(StringType.get());
    }

    @Override
    public Object evaluate(Env env) {
        Object l = left.evaluate(env);
        if (operator == Operator.AND) {
            if (Boolean.FALSE.equals(l))
                return Boolean.FALSE;
            Object r = right.evaluate(env);
            return Boolean.FALSE.equals(r) ? Boolean.FALSE : l == null || r == null ? null : Boolean.TRUE;
        }
        if (operator == Operator.OR) {
            if (Boolean.TRUE.equals(l))
                return Boolean.TRUE;
            Object r = right.evaluate(env);
            return Boolean.TRUE.equals(r) ? Boolean.TRUE : l == null || r == null ? null : Boolean.FALSE;
        }
        Object r = right.evaluate(env);
        return operator.isComparison() ? Values.compare(operator, l, r) : Values.arithmetic(operator, l, r);
    }

    @Override
    protected Term[] getSubTerms() {
        return new Term[] { left, right };
    }
}
