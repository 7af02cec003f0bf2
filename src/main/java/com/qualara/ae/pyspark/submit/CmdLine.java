package com.qualara.ae.pyspark.submit;

import java.util.ArrayList;
import java.util.List;

/**
 * A command line: the program, then its arguments (quoted when asked and they hold blanks, for
 * a shell to read).
 */
public class CmdLine {

    private final List<String> parts = new ArrayList<String>();
    private final boolean quote;

    public CmdLine(String program, boolean quote) {
        this.quote = quote;
        parts.add(program);
    }

    public CmdLine addArgument(String argument) {
        parts.add(argument);
        return this;
    }

    /**
     * The program and its arguments, one each, as a process builder takes them.
     */
    public List<String> toCmd() {
        return new ArrayList<String>(parts);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (String p : parts)
            sb.append(sb.length() == 0 ? "" : " ").append(quote && p.contains(" ") ? "\"" + p + "\"" : p);
        return sb.toString();
    }
}
