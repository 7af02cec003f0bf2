package com.qualara.ae.asl.compiler;

import com.qualara.ae.asl.compiler.types.AnyType;
import com.qualara.ae.asl.compiler.types.BoolType;
import com.qualara.ae.asl.compiler.types.CodeType;
import com.qualara.ae.asl.compiler.types.DateType;
import com.qualara.ae.asl.compiler.types.FunctionType;
import com.qualara.ae.asl.compiler.types.IntType;
import com.qualara.ae.asl.compiler.types.NumberType;
import com.qualara.ae.asl.compiler.types.OpenRecordType;
import com.qualara.ae.asl.compiler.types.RealType;
import com.qualara.ae.asl.compiler.types.RecordType;
import com.qualara.ae.asl.compiler.types.StringType;
import com.qualara.ae.asl.compiler.types.TimeType;
import com.qualara.ae.asl.compiler.types.TimestampType;
import com.qualara.ae.asl.compiler.types.TupleType;
import com.qualara.ae.asl.compiler.types.Type;
import com.qualara.ae.asl.compiler.types.TypeVariable;

/**
 * The typing rules shared by the terms: narrowing inference variables, and the greatest common
 * subtype (meet) and least common supertype (join) of two types. A rule that cannot be met throws
 * Clash, which the term turns into a message about itself.
 */
public final class TypeRules {

    /**
     * Two types that do not fit together.
     */
    public static class Clash extends RuntimeException {
        private static final long serialVersionUID = 1L;

        private final Type left;
        private final Type right;

        public Clash(Type left, Type right) {
            super(left + " / " + right, null, false, false);
            this.left = left;
            this.right = right;
        }

        public Type getLeft() {
            return left;
        }

        public Type getRight() {
            return right;
        }
    }

    private TypeRules() {
    }

    /**
     * The variable standing for t, or t.
     */
    public static Type root(Type t) {
        return t instanceof TypeVariable ? ((TypeVariable) t).root() : t;
    }

    /**
     * What is known of t: t itself, the bound of a variable, or null when nothing is known.
     */
    public static Type known(Type t) {
        Type r = root(t);
        return r instanceof TypeVariable ? ((TypeVariable) r).getBound() : r;
    }

    /**
     * Requires a value of type actual to be usable where a value of type expected is: variables
     * on either side are narrowed, other types must be subtypes.
     *
     * @throws Clash when they cannot be
     */
    public static void constrain(Type actual, Type expected) {
        Type a = root(actual);
        Type e = root(expected);
        if (a == e || e == AnyType.get())
            return;
        if (a instanceof TypeVariable && e instanceof RecordType) {
            // A record only needs the fields the other type names: an inferred record stays open.
            TypeVariable v = (TypeVariable) a;
            if (v.getBound() == null)
                v.setBound(new OpenRecordType());
            constrain(v.getBound(), e);
        } else if (a instanceof TypeVariable || e instanceof TypeVariable) {
            unify(a, e);
        } else if (a instanceof RecordType && e instanceof RecordType) {
            for (RecordType.FieldType wanted : ((RecordType) e).getFieldTypes()) {
                RecordType.FieldType has = ((RecordType) a).getFieldType(wanted.getName());
                if (has == null && a instanceof OpenRecordType)
                    ((OpenRecordType) a).require(wanted.getName(), wanted.getType());
                else if (has == null)
                    throw new Clash(a, e);
                else if (wanted.getType() != null)
                    constrain(has.getType() == null ? AnyType.get() : has.getType(), wanted.getType());
            }
        } else if (a instanceof FunctionType && e instanceof FunctionType) {
            constrain(((FunctionType) e).getArgType(), ((FunctionType) a).getArgType());
            constrain(((FunctionType) a).getReturnType(), ((FunctionType) e).getReturnType());
        } else if (a instanceof TupleType && e instanceof TupleType
                && ((TupleType) a).getMemberTypes().length == ((TupleType) e).getMemberTypes().length) {
            Type[] am = ((TupleType) a).getMemberTypes();
            Type[] em = ((TupleType) e).getMemberTypes();
            for (int i = 0; i < am.length; i++)
                constrain(am[i], em[i]);
        } else if (!a.isSubTypeOf(e)) {
            throw new Clash(a, e);
        }
    }

    /**
     * Makes a and b the same type, at least one being a variable: two variables are linked with
     * the meet of their bounds, a variable gets the meet of its bound and the other type.
     */
    public static Type unify(Type a, Type b) {
        a = root(a);
        b = root(b);
        if (a == b)
            return a;
        if (a instanceof TypeVariable && b instanceof TypeVariable) {
            TypeVariable va = (TypeVariable) a;
            TypeVariable vb = (TypeVariable) b;
            Type ba = va.getBound();
            Type bb = vb.getBound();
            va.linkTo(vb);
            vb.setBound(ba == null ? bb : bb == null ? ba : meet(ba, bb));
            return vb;
        }
        TypeVariable v = (TypeVariable) (a instanceof TypeVariable ? a : b);
        Type other = v == a ? b : a;
        Type bound = v.getBound();
        v.setBound(bound == null ? other : meet(bound, other));
        return v;
    }

    /**
     * The most general type that is a subtype of both (for open records: the record with the fields
     * of both).
     *
     * @throws Clash when there is none
     */
    public static Type meet(Type a, Type b) {
        a = root(a);
        b = root(b);
        if (a instanceof TypeVariable || b instanceof TypeVariable)
            return unify(a, b);
        if (a == b || b == AnyType.get())
            return a;
        if (a == AnyType.get())
            return b;
        if (a instanceof OpenRecordType && b instanceof OpenRecordType) {
            OpenRecordType ra = (OpenRecordType) a;
            for (RecordType.FieldType f : ((RecordType) b).getFieldTypes()) {
                RecordType.FieldType has = ra.getFieldType(f.getName());
                if (has == null)
                    ra.require(f.getName(), f.getType());
                else if (has.getType() != null && f.getType() != null)
                    ra.narrow(f.getName(), meet(has.getType(), f.getType()));
            }
            return ra;
        }
        if (a instanceof OpenRecordType && b instanceof RecordType) {
            constrain(b, a);
            return b;
        }
        if (b instanceof OpenRecordType && a instanceof RecordType) {
            constrain(a, b);
            return a;
        }
        if (a instanceof TupleType && b instanceof TupleType
                && ((TupleType) a).getMemberTypes().length == ((TupleType) b).getMemberTypes().length) {
            Type[] am = ((TupleType) a).getMemberTypes();
            Type[] bm = ((TupleType) b).getMemberTypes();
            Type[] m = new Type[am.length];
            for (int i = 0; i < am.length; i++)
                m[i] = meet(am[i], bm[i]);
            return new TupleType(m);
        }
        if (a.isSubTypeOf(b))
            return a;
        if (b.isSubTypeOf(a))
            return b;
        throw new Clash(a, b);
    }

    /**
     * The least common supertype of the two (the type of "if c then a else b"): int and real give
     * number, char and string give string.
     *
     * @throws Clash when the two have none but any
     */
    public static Type join(Type a, Type b) {
        Type ra = root(a);
        Type rb = root(b);
        if (ra instanceof TypeVariable || rb instanceof TypeVariable)
            return unify(ra, rb);
        if (ra.isSubTypeOf(rb))
            return rb;
        if (rb.isSubTypeOf(ra))
            return ra;
        Type fa = family(ra);
        if (fa != null && fa == family(rb))
            return fa;
        throw new Clash(ra, rb);
    }

    /**
     * The kind of values a type's values compare with: number for int, real and number; string for
     * char and string; date, time, timestamp, bool and code themselves; null for other types
     * (records, functions, tuples, any), which do not compare.
     */
    public static Type family(Type t) {
        if (t == null)
            return null;
        if (t.isSubTypeOf(NumberType.get()))
            return NumberType.get();
        if (t.isSubTypeOf(StringType.get()))
            return StringType.get();
        if (t == DateType.get() || t == TimeType.get() || t == TimestampType.get() || t == BoolType.get()
                || t == CodeType.get())
            return t;
        return null;
    }

    /**
     * Whether values of the family have an order (for &lt;, &lt;=, &gt;, &gt;=).
     */
    public static boolean isOrdered(Type family) {
        return family != BoolType.get() && family != CodeType.get();
    }

    /**
     * The type of field of a value of type t. A variable becomes an open record; an open record
     * gets the field (of a new variable's type) when it has not got it yet.
     *
     * @return the field's type, or null when t is a closed record without the field
     * @throws Clash (right side null) when t is not a record
     */
    public static Type fieldType(Type t, String field) {
        Type r = root(t);
        if (r instanceof TypeVariable && ((TypeVariable) r).getBound() == null)
            ((TypeVariable) r).setBound(new OpenRecordType());
        Type k = known(r);
        if (!(k instanceof RecordType))
            throw new Clash(k, null);
        RecordType.FieldType f = ((RecordType) k).getFieldType(field);
        if (f != null)
            return f.getType() == null ? AnyType.get() : f.getType();
        if (k instanceof OpenRecordType)
            return ((OpenRecordType) k).require(field, new TypeVariable());
        return null;
    }

    /**
     * The type of an arithmetic result from operand types known to be numbers: int when both are
     * int, real when either is real, else number.
     */
    public static Type arithmetic(Type left, Type right) {
        Type l = known(left);
        Type r = known(right);
        if (l == IntType.get() && r == IntType.get())
            return IntType.get();
        if (l == RealType.get() || r == RealType.get())
            return RealType.get();
        return NumberType.get();
    }
}
