package com.qualara.xml;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes XML text to a Writer element by element: start an element, add its attributes, then text
 * or child elements, end it. Attribute values and text are escaped; names are written as given. An
 * element with neither text nor children is written as an empty-element tag. The first element
 * is preceded by an XML declaration (UTF-8). {@link #close()} ends open elements and flushes
 * (it does not close the target writer). Failures of the target writer throw
 * UncheckedIOException.
 */
public class XmlWriter {

    private final Writer out;
    private final boolean indent;

    /** Names of the open elements, innermost last. */
    private final List<String> open = new ArrayList<String>();
    /** Whether each open element has content (text or children) yet. */
    private final List<Boolean> hasContent = new ArrayList<Boolean>();
    /** Whether each open element has text (then no indentation is added inside it). */
    private final List<Boolean> hasText = new ArrayList<Boolean>();
    /** The start tag of the innermost element is still open for attributes. */
    private boolean startTagOpen = false;
    private boolean started = false;

    /**
     * @param out
     *            where the text goes
     * @param indent
     *            true to put each element on its own line, indented by two spaces per level
     *            (elements with text keep their content unchanged)
     */
    public XmlWriter(Writer out, boolean indent) {
        this.out = out;
        this.indent = indent;
    }

    public XmlWriter startElement(String name) {
        if (!started) {
            write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
            if (indent) {
                write("\n");
            }
            started = true;
        }
        closeStartTag();
        if (!open.isEmpty()) {
            hasContent.set(hasContent.size() - 1, Boolean.TRUE);
            newLine(open.size());
        }
        write("<");
        write(name);
        open.add(name);
        hasContent.add(Boolean.FALSE);
        hasText.add(Boolean.FALSE);
        startTagOpen = true;
        return this;
    }

    /**
     * Adds an attribute to the element just started; a null value writes nothing.
     */
    public XmlWriter attribute(String name, String value) {
        if (!startTagOpen) {
            throw new IllegalStateException("Attribute " + name + " must follow a start tag");
        }
        if (value != null) {
            write(" ");
            write(name);
            write("=\"");
            write(escape(value, true));
            write("\"");
        }
        return this;
    }

    public XmlWriter text(String text) {
        if (open.isEmpty()) {
            throw new IllegalStateException("Text must be inside an element");
        }
        if (text != null && text.length() > 0) {
            closeStartTag();
            int last = open.size() - 1;
            hasContent.set(last, Boolean.TRUE);
            hasText.set(last, Boolean.TRUE);
            write(escape(text, false));
        }
        return this;
    }

    public XmlWriter endElement() {
        if (open.isEmpty()) {
            throw new IllegalStateException("No open element to end");
        }
        int last = open.size() - 1;
        String name = open.remove(last);
        boolean content = hasContent.remove(last);
        boolean withText = hasText.remove(last);
        if (!content) {
            write("/>");
            startTagOpen = false;
        } else {
            closeStartTag();
            if (!withText) {
                newLine(open.size());
            }
            write("</");
            write(name);
            write(">");
        }
        return this;
    }

    /**
     * Ends all open elements and flushes the target writer.
     */
    public void close() {
        while (!open.isEmpty()) {
            endElement();
        }
        try {
            out.flush();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private void closeStartTag() {
        if (startTagOpen) {
            write(">");
            startTagOpen = false;
        }
    }

    private void newLine(int depth) {
        if (indent && !hasText.contains(Boolean.TRUE)) {
            StringBuilder sb = new StringBuilder("\n");
            for (int i = 0; i < depth; i++) {
                sb.append("  ");
            }
            write(sb.toString());
        }
    }

    private static String escape(String s, boolean attribute) {
        StringBuilder sb = new StringBuilder(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
            case '&':
                sb.append("&amp;");
                break;
            case '<':
                sb.append("&lt;");
                break;
            case '>':
                sb.append("&gt;");
                break;
            case '"':
                sb.append(attribute ? "&quot;" : "\"");
                break;
            case '\n':
                sb.append(attribute ? "&#10;" : "\n");
                break;
            case '\r':
                sb.append("&#13;");
                break;
            case '\t':
                sb.append(attribute ? "&#9;" : "\t");
                break;
            default:
                sb.append(c);
            }
        }
        return sb.toString();
    }

    private void write(String s) {
        try {
            out.write(s);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
