package com.qualara.ae.asl.compiler.terms;

import java.io.Reader;
import java.io.StringReader;

/**
 * The text of an ASL program, as handed to the Interpreter.
 */
public class Asl {
    private final String text;

    public Asl(String text) {
        this.text = text;
    }

    /**
     * A new reader of the program text on each call.
     */
    public Reader getStream() {
        return new StringReader(text);
    }

    @Override
    public String toString() {
        return text;
    }
}
