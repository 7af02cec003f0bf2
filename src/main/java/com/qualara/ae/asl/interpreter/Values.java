package com.qualara.ae.asl.interpreter;

import com.qualara.ae.asl.AslCompilerMessages;
import com.qualara.ae.asl.compiler.FunctionDef;
import com.qualara.ae.asl.compiler.terms.BinaryOp.Operator;
import com.qualara.ae.asl.compiler.terms.codegen.Code;
import com.qualara.ae.asl.exception.TypeMismatch;
import com.qualara.ae.asl.values.RecordData;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;

/**
 * The operators on ASL values at run time. A missing (null) operand gives a missing result. The
 * compiler has checked the types; values whose type was only known at run time (fields of type
 * any) that do not fit raise TypeMismatch.
 */
public final class Values {

    private Values() {
    }

    /**
     * ==, !=, &lt;, &lt;=, &gt;, &gt;= of two values: numbers by value (int and real alike), strings
     * by character codes, dates and times by time, code by its text. NaN compares unequal to
     * everything.
     */
    public static Boolean compare(Operator op, Object l, Object r) {
        if (l == null || r == null)
            return null;
        int c;
        if (l instanceof Number && r instanceof Number) {
            if (l instanceof Long && r instanceof Long) {
                c = Long.compare(((Long) l).longValue(), ((Long) r).longValue());
            } else {
                double a = ((Number) l).doubleValue();
                double b = ((Number) r).doubleValue();
                if (Double.isNaN(a) || Double.isNaN(b))
                    return Boolean.valueOf(op == Operator.NE);
                c = a < b ? -1 : a > b ? 1 : 0;
            }
        } else if (l instanceof Code && r instanceof Code) {
            c = l.toString().compareTo(r.toString());
        } else if (l.getClass() == r.getClass() && l instanceof Comparable) {
            @SuppressWarnings("unchecked")
            Comparable<Object> cl = (Comparable<Object>) l;
            c = cl.compareTo(r);
        } else {
            throw mismatch(op, l, r);
        }
        switch (op) {
            case EQ:
                return Boolean.valueOf(c == 0);
            case NE:
                return Boolean.valueOf(c != 0);
            case LT:
                return Boolean.valueOf(c < 0);
            case LE:
                return Boolean.valueOf(c <= 0);
            case GT:
                return Boolean.valueOf(c > 0);
            default:
                return Boolean.valueOf(c >= 0);
        }
    }

    /**
     * +, -, *, /, % of two values. Two ints give an int (a result too large for an int gives a
     * real; x % 0 is missing), / gives a real; + joins strings and appends to code.
     */
    public static Object arithmetic(Operator op, Object l, Object r) {
        if (l == null || r == null)
            return null;
        if (op == Operator.ADD && l instanceof Code) {
            if (r instanceof Code)
                return ((Code) l).append((Code) r);
            if (r instanceof String)
                return ((Code) l).append((String) r);
            throw mismatch(op, l, r);
        }
        if (op == Operator.ADD && l instanceof String && r instanceof String)
            return (String) l + (String) r;
        if (!(l instanceof Number) || !(r instanceof Number))
            throw mismatch(op, l, r);
        if (l instanceof Long && r instanceof Long && op != Operator.DIVIDE) {
            long a = ((Long) l).longValue();
            long b = ((Long) r).longValue();
            try {
                switch (op) {
                    case ADD:
                        return Long.valueOf(Math.addExact(a, b));
                    case SUBTRACT:
                        return Long.valueOf(Math.subtractExact(a, b));
                    case MULTIPLY:
                        return Long.valueOf(Math.multiplyExact(a, b));
                    default:
                        return b == 0 ? null : Long.valueOf(a % b);
                }
            } catch (ArithmeticException overflow) {
                // falls through to real arithmetic
            }
        }
        double a = ((Number) l).doubleValue();
        double b = ((Number) r).doubleValue();
        switch (op) {
            case ADD:
                return Double.valueOf(a + b);
            case SUBTRACT:
                return Double.valueOf(a - b);
            case MULTIPLY:
                return Double.valueOf(a * b);
            case DIVIDE:
                return Double.valueOf(a / b);
            default:
                return Double.valueOf(a % b);
        }
    }

    /**
     * -x of a number.
     */
    public static Object negate(Object v) {
        if (v == null)
            return null;
        if (v instanceof Long && ((Long) v).longValue() != Long.MIN_VALUE)
            return Long.valueOf(-((Long) v).longValue());
        if (v instanceof Number)
            return Double.valueOf(-((Number) v).doubleValue());
        throw new TypeMismatch(AslCompilerMessages.VALUES_MISMATCH, "-", Long.valueOf(0), "int", v, typeName(v));
    }

    /**
     * The ASL name of the type of a value, for messages.
     */
    public static String typeName(Object v) {
        if (v instanceof Long || v instanceof Integer)
            return "int";
        if (v instanceof Number)
            return "real";
        if (v instanceof String)
            return "string";
        if (v instanceof Boolean)
            return "bool";
        if (v instanceof LocalDate)
            return "date";
        if (v instanceof LocalTime)
            return "time";
        if (v instanceof LocalDateTime)
            return "timestamp";
        if (v instanceof Code)
            return "code";
        if (v instanceof FunctionDef)
            return ((FunctionDef) v).getType().toString();
        if (v instanceof RecordData)
            return ((RecordData) v).getType().toString();
        return v instanceof Object[] ? "tuple" : "any";
    }

    private static TypeMismatch mismatch(Operator op, Object l, Object r) {
        return new TypeMismatch(AslCompilerMessages.VALUES_MISMATCH, op.getSymbol(), l, typeName(l), r, typeName(r));
    }
}
