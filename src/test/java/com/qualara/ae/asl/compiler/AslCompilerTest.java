/*
 * Checks ASL's typing and operator rules by running source text through an interpreter or the
 * compiler and comparing values, inferred types and error messages. eval runs each snippet through
 * a fresh Interpreter over AslDef. resultType reads the return type of a function value, and
 * record builds one-field inputs for a compiled filter. Error tests match both the message code
 * and the rendered text with its line and column.
 */
package com.qualara.ae.asl.compiler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.qualara.ae.asl.AslCompilerMessages;
import com.qualara.ae.asl.compiler.codegen.AslDef;
import com.qualara.ae.asl.compiler.terms.Asl;
import com.qualara.ae.asl.compiler.types.FunctionType;
import com.qualara.ae.asl.compiler.types.IntType;
import com.qualara.ae.asl.compiler.types.RealType;
import com.qualara.ae.asl.compiler.types.StringType;
import com.qualara.ae.asl.compiler.types.Type;
import com.qualara.ae.asl.exception.CompilerException;
import com.qualara.ae.asl.exception.TypeMismatch;
import com.qualara.ae.asl.interpreter.Interpreter;
import com.qualara.ae.asl.values.FieldData;
import com.qualara.ae.asl.values.FieldDataImpl;
import com.qualara.ae.asl.values.RecordDataImpl;

import org.junit.jupiter.api.Test;

/**
 * The typing and operator rules of ASL.
 */
class AslCompilerTest {

    /**
     * A new interpreter per call, so no definition carries over from one snippet to the next.
     */
    private static Object eval(String program) {
        return new Interpreter(new AslDef()).evaluate(new Asl(program).getStream());
    }

    private static Type resultType(String lambda) {
        // The result is cast to FunctionDef, so the snippet must give a function; anything else
        // fails with a ClassCastException rather than an assertion.
        return ((FunctionDef) eval(lambda)).getType().getReturnType();
    }

    private static RecordDataImpl record(String field, Type type, Object value) {
        return new RecordDataImpl(new FieldData[] { new FieldDataImpl(field, type, value) });
    }

    @Test
    void arithmeticKeepsIntsAndWidensToReal() {
        assertEquals(7L, eval("1 + 2 * 3"));
        // Division gives a real even for two ints, so 7 / 2 is 3.5 and not 3, while % stays int.
        assertEquals(3.5, eval("7 / 2"));
        assertEquals(1L, eval("7 % 2"));
        assertEquals(3.5, eval("1 + 2.5"));
        // A single-quoted and a double-quoted string join with +.
        assertEquals("ab", eval("'a' + \"b\""));
        assertSame(IntType.get(), resultType("fn (x: int) -> x * 2 - 1"));
        assertSame(RealType.get(), resultType("fn (x: int) -> x / 2"));
        assertSame(RealType.get(), resultType("fn (x: int) -> x + 0.5"));
    }

    @Test
    void operandsOfTheWrongTypeAreTypeMismatches() {
        TypeMismatch e = assertThrows(TypeMismatch.class, () -> eval("'North' > 100"));
        assertEquals(AslCompilerMessages.OPERAND_MISMATCH.getCode(), e.getLocMsg().getCode());
        // Column 9 is the '>': the quoted word takes columns 1 to 7 and the space takes column 8.
        assertEquals("Line 1, column 9: operator > cannot be applied to string and int.", e.getMessage());
        assertThrows(TypeMismatch.class, () -> eval("1 and true"));
        assertThrows(TypeMismatch.class, () -> eval("'a' - 'b'"));
        assertThrows(TypeMismatch.class, () -> eval("true < false"));
        assertThrows(TypeMismatch.class, () -> eval("if true then 1 else 'a'"));
        assertThrows(TypeMismatch.class, () -> eval("val f = fn (x: int) -> x; f('a')"));
        // a field compared with a string cannot also be compared with a number
        assertThrows(TypeMismatch.class, () -> eval("fn r -> r.region == 'North' and r.region > 100"));
    }

    @Test
    void fieldTypesAreInferredFromTheirUse() {
        FunctionType t = ((FunctionDef) eval("fn r -> r.sales > 100 and r.region == 'North'")).getType();
        // sales becomes number because it is only compared with an int literal, and region becomes
        // string from the equality.
        assertEquals("{sales: number, region: string} => bool", t.toString());
        // a record handed to a function needs the function's fields, and may have more
        t = ((FunctionDef) eval("val f = fn (r: {a: int}) -> r.a + 1; fn r -> f(r) + r.b")).getType();
        // r.a takes int from f's parameter, while r.b is used only in an addition, so it stays
        // number and makes the sum number too.
        assertEquals("{a: int, b: number} => number", t.toString());
    }

    @Test
    void aCompiledDefinitionChecksTheRecordsItIsGiven() {
        // The definition is looked up afterwards by its name, f.
        AslRuntime runtime = new AslCompiler(null).compile("val f = fn r -> r.sales > 100;");
        // Applying the definition to an empty record yields the filter function itself.
        FunctionDef filter = (FunctionDef) runtime.getFunction("f").apply(new RecordDataImpl(new FieldData[0]));
        assertEquals(Boolean.TRUE, filter.apply(record("sales", RealType.get(), 120.5)));
        // Both a real and an int satisfy a number field; 100 > 100 is false.
        assertEquals(Boolean.FALSE, filter.apply(record("sales", IntType.get(), 100L)));

        CompilerException unknown = assertThrows(CompilerException.class,
                () -> filter.apply(record("amount", RealType.get(), 1.0)));
        assertEquals(AslCompilerMessages.INPUT_FIELD_UNKNOWN.getCode(), unknown.getLocMsg().getCode());
        // The message names the missing field and lists the fields the input does have.
        assertEquals("The expression uses field \"sales\", which the input does not have; the input fields are: amount.",
                unknown.getMessage());
        TypeMismatch wrong = assertThrows(TypeMismatch.class, () -> filter.apply(record("sales", StringType.get(), "x")));
        assertEquals("Field \"sales\" of the input is string, but the expression uses it as number.", wrong.getMessage());
    }

    @Test
    void unknownNamesAndSyntaxErrorsSayWhere() {
        CompilerException e = assertThrows(CompilerException.class,
                () -> new AslCompiler(null).compile("val f = fn r -> r.sales > limit;"));
        // Column 27 is where limit starts, since "val f = fn r -> r.sales > " takes 26 columns.
        assertEquals("Line 1, column 27: \"limit\" is not defined.", e.getMessage());
        e = assertThrows(CompilerException.class, () -> new AslCompiler(null).compile("val f = fn r -> r.sales >;"));
        // The error points at the ';' in column 26, right after the '>' in column 25.
        assertEquals("Line 1, column 26: expected an expression but found \";\".", e.getMessage());
        // The plain interpreter refuses an external function with its own message code.
        e = assertThrows(CompilerException.class, () -> eval("random(1)"));
        assertEquals(AslCompilerMessages.EXTERNAL_UNAVAILABLE.getCode(), e.getLocMsg().getCode());
    }
}
