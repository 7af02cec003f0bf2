/*
 * Keeps parameters in insertion order in a list. Every addition goes through put, which swaps a
 * parameter of the same name in place, so each name appears once and keeps the position where it
 * first appeared. Lookups scan the list one entry at a time. write turns the list into a nested
 * XML tree, recursing through writeParameter and writeValue into lists, structures and parameters
 * used as values.
 */
package com.qualara.analyticframework.api.parameters;

import com.qualara.analyticframework.api.parameters.values.BoolParamValue;
import com.qualara.analyticframework.api.parameters.values.IntParamValue;
import com.qualara.analyticframework.api.parameters.values.ListParamValue;
import com.qualara.analyticframework.api.parameters.values.RealParamValue;
import com.qualara.analyticframework.api.parameters.values.StructParamValue;
import com.qualara.utilities.format.FormatWriter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * An ordered set of named parameters; a later parameter replaces an earlier one of the same name.
 */
public class Parameters implements Iterable<Parameter>, FormatWriter<XMLStreamWriter> {
    /**
     * Holds at most one parameter per name; subclasses change it directly, as MutableParameters
     * does when it removes a parameter.
     */
    protected final List<Parameter> parameters = new ArrayList<Parameter>();

    public Parameters(Parameter... parameters) {
        this(Arrays.asList(parameters));
    }

    public Parameters(Iterable<Parameter> parameters) {
        // A null iterable gives an empty set.
        if (parameters != null)
            for (Parameter p : parameters)
                put(p);
    }

    protected void put(Parameter parameter) {
        // Replacement keeps the old position: putting a=1, b=2, a=3 leaves [a=3, b=2].
        for (int i = 0; i < parameters.size(); i++) {
            if (parameters.get(i).getName().equals(parameter.getName())) {
                parameters.set(i, parameter);
                return;
            }
        }
        parameters.add(parameter);
    }

    /**
     * The parameter of that name, or null.
     */
    public Parameter getParameter(String name) {
        // Names are compared with equals on the stored name, so looking up a null name matches
        // nothing and gives null.
        for (Parameter p : parameters)
            if (p.getName().equals(name))
                return p;
        return null;
    }

    /**
     * The value of the named parameter when it is of the given class, otherwise null.
     */
    public <T extends ParamValue> T getValueOf(String name, Class<T> valueClass) {
        Parameter p = getParameter(name);
        return p == null ? null : p.getValueAs(valueClass);
    }

    public int size() {
        return parameters.size();
    }

    @Override
    public Iterator<Parameter> iterator() {
        // Iterates over a copy, so the set can be changed inside a loop without
        // ConcurrentModificationException, and the running loop does not see those changes.
        return new ArrayList<Parameter>(parameters).iterator();
    }

    @Override
    public String toString() {
        return parameters.toString();
    }

    /**
     * Writes the parameters in the form MutableParameters.read (and StatXMLHelper) read back:
     *
     * <pre>
     * &lt;parameters&gt;
     *   &lt;parameter name="target"&gt;&lt;string&gt;sales&lt;/string&gt;&lt;/parameter&gt;
     *   &lt;parameter name="maxIterations"&gt;&lt;int&gt;20&lt;/int&gt;&lt;/parameter&gt;
     *   &lt;parameter name="inputs"&gt;&lt;list&gt;&lt;string&gt;a&lt;/string&gt;&lt;/list&gt;&lt;/parameter&gt;
     *   &lt;parameter name="options"&gt;&lt;struct&gt;&lt;parameter name="x"&gt;...&lt;/parameter&gt;&lt;/struct&gt;&lt;/parameter&gt;
     * &lt;/parameters&gt;
     * </pre>
     *
     * A parameter without a value gets no value element.
     */
    @Override
    public void write(XMLStreamWriter output) throws XMLStreamException {
        output.writeStartElement("parameters");
        for (Parameter p : parameters) {
            writeParameter(output, p);
        }
        output.writeEndElement();
        // Flushing makes the written XML reach the writer's output before this returns.
        output.flush();
    }

    private static void writeParameter(XMLStreamWriter w, Parameter p) throws XMLStreamException {
        w.writeStartElement("parameter");
        w.writeAttribute("name", p.getName());
        // A typed value wrapping null, such as an IntParamValue with a null Long, writes an empty
        // parameter element, the same as a missing value.
        if (p.getValue() != null && !wrapsNull(p.getValue())) {
            writeValue(w, p.getValue());
        }
        w.writeEndElement();
    }

    private static void writeValue(XMLStreamWriter w, ParamValue value) throws XMLStreamException {
        if (value instanceof Parameter) {
            // a parameter standing as a value: a struct of that one parameter
            w.writeStartElement("struct");
            // The parameter is written with its name attribute inside the struct, so it reads back
            // as a one-member structure.
            writeParameter(w, (Parameter) value);
            w.writeEndElement();
        } else if (value instanceof ListParamValue) {
            w.writeStartElement("list");
            for (ParamValue v : (ListParamValue) value) {
                // Null elements are dropped, so a list of a, null, b writes two elements and b
                // moves up one position.
                if (v != null) {
                    writeValue(w, v);
                }
            }
            w.writeEndElement();
        } else if (value instanceof StructParamValue) {
            w.writeStartElement("struct");
            for (Parameter p : (StructParamValue) value) {
                writeParameter(w, p);
            }
            w.writeEndElement();
        } else if (value instanceof IntParamValue) {
            writeText(w, "int", String.valueOf(((IntParamValue) value).getValue()));
        } else if (value instanceof RealParamValue) {
            // String.valueOf of the Double: 0.5 gives "0.5" and 1e10 gives "1.0E10".
            writeText(w, "real", String.valueOf(((RealParamValue) value).getValue()));
        } else if (value instanceof BoolParamValue) {
            writeText(w, "bool", String.valueOf(((BoolParamValue) value).getValue()));
        } else {
            // Strings and any other kind of value are written as string text; a null raw value
            // writes an empty string element.
            Object raw = value.getRawValue();
            writeText(w, "string", raw == null ? "" : raw.toString());
        }
    }

    private static boolean wrapsNull(ParamValue value) {
        // Lists, structures and parameters never count as wrapping null, even when empty, so they
        // always get their own element.
        return !(value instanceof Parameter || value instanceof ListParamValue || value instanceof StructParamValue)
                && value.getRawValue() == null;
    }

    private static void writeText(XMLStreamWriter w, String element, String text) throws XMLStreamException {
        w.writeStartElement(element);
        // writeCharacters escapes markup characters such as < and & in the text.
        w.writeCharacters(text);
        w.writeEndElement();
    }
}
