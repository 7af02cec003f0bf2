/*
 * Checks that the code generator evaluates a program, applies a resulting code => code function to
 * empty code and returns its lines. It also checks that other function types are rejected and that
 * a value that is not a function gives empty code.
 */
package com.qualara.ae.asl.compiler.codegen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.qualara.ae.asl.AslCompilerMessages;
import com.qualara.ae.asl.compiler.terms.Asl;
import com.qualara.ae.asl.compiler.terms.codegen.Code;
import com.qualara.ae.asl.exception.TypeMismatch;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

/**
 * The code generator runs a program that must give a code => code function.
 */
class CodeGeneratorTest {

    private static Code generate(String program) {
        return new CodeGenerator(new AslDef()).generate(new Asl(program));
    }

    @Test
    void appliesACodeToCodeFunctionToEmptyCode() {
        // Strings added to a code value become lines in order, so empty input plus first plus
        // 'print(x)' gives two lines.
        Code code = generate("val first = 'x = 1';\nfn (c: code) -> c + first + 'print(x)'");
        assertEquals(Arrays.asList("x = 1", "print(x)"), code.getLines());
    }

    @Test
    void rejectsAFunctionThatIsNotCodeToCode() {
        TypeMismatch e = assertThrows(TypeMismatch.class, () -> generate("fn (n: int) -> n + 1"));
        assertEquals(AslCompilerMessages.EXPECTED_CODE_TO_CODE.getCode(), e.getLocMsg().getCode());
        // The exception carries the type it found, rendered as int => int.
        assertEquals("int => int", e.getFoundType().toString());
        // A code parameter is not enough: the body must also return code, and here it returns a
        // string.
        assertThrows(TypeMismatch.class, () -> generate("fn (c: code) -> 'text'"));
    }

    @Test
    void aValueThatIsNoFunctionGivesEmptyCode() {
        assertTrue(generate("1 + 2").getLines().isEmpty());
    }
}
