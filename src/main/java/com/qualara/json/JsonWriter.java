package com.qualara.json;

import com.ibm.json.java.JSONArtifact;
import com.ibm.json.java.JSONObject;
import com.qualara.json.exception.JsonWriteException;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes JSON text piece by piece to a Writer: open and close objects and arrays, name fields,
 * write values. Every call returns this writer, so calls chain:
 * <pre>
 * w.openObject().field("realms").openArray().value("A").value("B").closeArray().closeObject();
 * </pre>
 * gives {"realms":["A","B"]}. Commas and quoting are handled by the writer. A field name is
 * followed by exactly one value, object or array. Null values are written as null, and so are
 * non-finite numbers (NaN and infinities), which JSON cannot express. Text goes straight to the
 * writer; flushing or closing it stays with the caller. Misuse (a field outside an object, a
 * value where a field name is due, closing what is not open) and failures of the underlying
 * writer throw {@link JsonWriteException}.
 */
public class JsonWriter {

    private static final int OBJECT = 1;
    private static final int ARRAY = 2;

    private final Writer out;
    private final boolean indent;

    /** Kind of each open object or array, innermost last. */
    private final List<Integer> kinds = new ArrayList<Integer>();
    /** Number of members written so far in each open object or array. */
    private final List<Integer> counts = new ArrayList<Integer>();
    /** A field name was written and its value is due. */
    private boolean fieldPending = false;
    /** Number of values written at the top level. */
    private int topCount = 0;

    /**
     * Writes to the given writer.
     * 
     * @param out
     *            where the text goes
     * @param indent
     *            true to put each member on its own line, indented by two spaces per level
     */
    public JsonWriter(Writer out, boolean indent) {
        this.out = out;
        this.indent = indent;
    }

    /**
     * Writes to an internal buffer, whose text {@link #toString()} returns.
     * 
     * @param indent
     *            true to put each member on its own line, indented by two spaces per level
     */
    public JsonWriter(boolean indent) {
        this(new StringWriter(), indent);
    }

    public JsonWriter openObject() {
        beforeValue();
        write('{');
        kinds.add(OBJECT);
        counts.add(0);
        return this;
    }

    public JsonWriter closeObject() {
        close(OBJECT, '}');
        return this;
    }

    public JsonWriter openArray() {
        beforeValue();
        write('[');
        kinds.add(ARRAY);
        counts.add(0);
        return this;
    }

    public JsonWriter closeArray() {
        close(ARRAY, ']');
        return this;
    }

    /**
     * Writes a field name inside an object; the next value, object or array is its value.
     */
    public JsonWriter field(String name) {
        if (kinds.isEmpty() || kinds.get(kinds.size() - 1) != OBJECT) {
            throw new JsonWriteException("A field name must be inside an object: " + name);
        }
        if (fieldPending) {
            throw new JsonWriteException("The field before \"" + name + "\" has no value");
        }
        if (name == null) {
            throw new JsonWriteException("A field name must not be null");
        }
        int last = counts.size() - 1;
        if (counts.get(last) > 0) {
            write(',');
        }
        counts.set(last, counts.get(last) + 1);
        newLine();
        writeString(name);
        write(indent ? ": " : ":");
        fieldPending = true;
        return this;
    }

    public JsonWriter field(String name, String value) {
        return field(name).value(value);
    }

    public JsonWriter field(String name, boolean value) {
        return field(name).value(value);
    }

    public JsonWriter field(String name, Boolean value) {
        return field(name).value(value);
    }

    public JsonWriter field(String name, int value) {
        return field(name).value(value);
    }

    public JsonWriter field(String name, Integer value) {
        return field(name).value(value);
    }

    public JsonWriter field(String name, long value) {
        return field(name).value(value);
    }

    public JsonWriter field(String name, Long value) {
        return field(name).value(value);
    }

    public JsonWriter field(String name, double value) {
        return field(name).value(value);
    }

    public JsonWriter field(String name, Double value) {
        return field(name).value(value);
    }

    /**
     * Writes a field whose value is a whole JSON object.
     */
    public JsonWriter field(String name, JSONObject value) {
        return field(name).value(value);
    }

    public JsonWriter value(String value) {
        beforeValue();
        if (value == null) {
            write("null");
        } else {
            writeString(value);
        }
        return this;
    }

    public JsonWriter value(boolean value) {
        beforeValue();
        write(value ? "true" : "false");
        return this;
    }

    public JsonWriter value(Boolean value) {
        return value == null ? nullValue() : value(value.booleanValue());
    }

    public JsonWriter value(int value) {
        beforeValue();
        write(Integer.toString(value));
        return this;
    }

    public JsonWriter value(Integer value) {
        return value == null ? nullValue() : value(value.intValue());
    }

    public JsonWriter value(long value) {
        beforeValue();
        write(Long.toString(value));
        return this;
    }

    public JsonWriter value(Long value) {
        return value == null ? nullValue() : value(value.longValue());
    }

    /**
     * NaN and infinities are written as null.
     */
    public JsonWriter value(double value) {
        beforeValue();
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            write("null");
        } else {
            write(Double.toString(value));
        }
        return this;
    }

    public JsonWriter value(Double value) {
        return value == null ? nullValue() : value(value.doubleValue());
    }

    /**
     * Writes a parsed JSON object or array as it is.
     */
    public JsonWriter value(JSONArtifact value) {
        if (value == null) {
            return nullValue();
        }
        beforeValue();
        write(value.serialize());
        return this;
    }

    /**
     * @return the text written so far when writing to the internal buffer; otherwise what the
     *         target writer's toString gives
     */
    @Override
    public String toString() {
        return out.toString();
    }

    private JsonWriter nullValue() {
        beforeValue();
        write("null");
        return this;
    }

    /**
     * Checks that a value may come here and writes the separator before it.
     */
    private void beforeValue() {
        if (fieldPending) {
            fieldPending = false;
            return;
        }
        if (kinds.isEmpty()) {
            if (topCount > 0) {
                // several top-level values (e.g. one object per line)
                write(indent ? "\n" : " ");
            }
            topCount++;
            return;
        }
        if (kinds.get(kinds.size() - 1) == OBJECT) {
            throw new JsonWriteException("A value inside an object needs a field name first");
        }
        int last = counts.size() - 1;
        if (counts.get(last) > 0) {
            write(',');
        }
        counts.set(last, counts.get(last) + 1);
        newLine();
    }

    private void close(int kind, char bracket) {
        if (kinds.isEmpty() || kinds.get(kinds.size() - 1) != kind) {
            throw new JsonWriteException("No open " + (kind == OBJECT ? "object" : "array") + " to close");
        }
        if (fieldPending) {
            throw new JsonWriteException("The last field of the object has no value");
        }
        int members = counts.remove(counts.size() - 1);
        kinds.remove(kinds.size() - 1);
        if (members > 0) {
            newLine();
        }
        write(bracket);
    }

    private void newLine() {
        if (indent) {
            StringBuilder sb = new StringBuilder("\n");
            for (int i = 0; i < kinds.size(); i++) {
                sb.append("  ");
            }
            write(sb.toString());
        }
    }

    private void writeString(String s) {
        StringBuilder sb = new StringBuilder(s.length() + 2);
        sb.append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
            case '"':
                sb.append("\\\"");
                break;
            case '\\':
                sb.append("\\\\");
                break;
            case '\n':
                sb.append("\\n");
                break;
            case '\r':
                sb.append("\\r");
                break;
            case '\t':
                sb.append("\\t");
                break;
            case '\b':
                sb.append("\\b");
                break;
            case '\f':
                sb.append("\\f");
                break;
            default:
                if (c < 0x20 || c == '\u2028' || c == '\u2029') {
                    sb.append(String.format("\\u%04x", (int) c));
                } else {
                    sb.append(c);
                }
            }
        }
        sb.append('"');
        write(sb.toString());
    }

    private void write(char c) {
        try {
            out.write(c);
        } catch (IOException e) {
            throw new JsonWriteException("Cannot write JSON", e);
        }
    }

    private void write(String s) {
        try {
            out.write(s);
        } catch (IOException e) {
            throw new JsonWriteException("Cannot write JSON", e);
        }
    }
}
