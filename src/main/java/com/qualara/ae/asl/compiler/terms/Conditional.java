/*
 * Types the condition as bool, then types both branches and makes their least common supertype the
 * type of the whole. At run time only the chosen branch is evaluated.
 */
package com.qualara.ae.asl.compiler.terms;

import com.qualara.ae.asl.AslCompilerMessages;
import com.qualara.ae.asl.compiler.Scope;
import com.qualara.ae.asl.compiler.TypeRules;
import com.qualara.ae.asl.compiler.types.BoolType;
import com.qualara.ae.asl.compiler.types.Type;
import com.qualara.ae.asl.interpreter.Env;

/**
 * "if condition then a else b". A missing condition takes the else branch. The type is the least
 * common supertype of the branches (int and real give number).
 */
public class Conditional extends Term {
    private final Term condition;
    private final Term whenTrue;
    private final Term whenFalse;

    public Conditional(int line, int column, Term condition, Term whenTrue, Term whenFalse) {
        super(line, column);
        this.condition = condition;
        this.whenTrue = whenTrue;
        this.whenFalse = whenFalse;
    }

    public Term getCondition() {
        return condition;
    }

    public Term getWhenTrue() {
        return whenTrue;
    }

    public Term getWhenFalse() {
        return whenFalse;
    }

    @Override
    public Type check(Scope scope) {
        Type c = condition.check(scope);
        try {
            // constrain() is used here rather than an equality test, so a condition whose type is
            // still a variable, such as a field of an inferred record, is narrowed to bool instead
            // of rejected.
            TypeRules.constrain(c, BoolType.get());
        } catch (TypeRules.Clash e) {
            throw mismatch(AslCompilerMessages.OPERAND_TYPE, "if", BoolType.get(), c);
        }
        Type a = whenTrue.check(scope);
        Type b = whenFalse.check(scope);
        try {
            // join() widens the branch types: int and real share the number family and give
            // number, while int and string share no family and are reported with both branch
            // types. If either side is a variable, the two are unified instead.
            type = TypeRules.join(a, b);
        } catch (TypeRules.Clash e) {
            throw mismatch(AslCompilerMessages.BRANCH_MISMATCH, a, b);
        }
        return type;
    }

    @Override
    public Object evaluate(Env env) {
        // Boolean.TRUE.equals() treats a missing (null) condition like false, so the else branch
        // is taken.
        return Boolean.TRUE.equals(condition.evaluate(env)) ? whenTrue.evaluate(env) : whenFalse.evaluate(env);
    }

    @Override
    protected Term[] getSubTerms() {
        return new Term[] { condition, whenTrue, whenFalse };
    }
}
