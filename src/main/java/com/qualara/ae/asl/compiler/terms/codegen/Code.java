package com.qualara.ae.asl.compiler.terms.codegen;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Generated program code: lines of text. It is the value of the ASL type code. Code values are
 * never changed; appending gives new code. In ASL, "c + text" appends a line and "c + d" appends
 * the lines of d.
 */
public class Code {
    private final List<String> lines;

    /**
     * Empty code.
     */
    public Code() {
        this.lines = Collections.emptyList();
    }

    private Code(List<String> lines) {
        this.lines = Collections.unmodifiableList(lines);
    }

    /**
     * This code followed by the text as a new line.
     */
    public Code append(String line) {
        List<String> more = new ArrayList<String>(lines);
        more.add(line);
        return new Code(more);
    }

    /**
     * This code followed by the lines of other.
     */
    public Code append(Code other) {
        List<String> more = new ArrayList<String>(lines);
        more.addAll(other.lines);
        return new Code(more);
    }

    public List<String> getLines() {
        return lines;
    }

    /**
     * The lines, each ended by a newline.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (String line : lines)
            sb.append(line).append('\n');
        return sb.toString();
    }
}
