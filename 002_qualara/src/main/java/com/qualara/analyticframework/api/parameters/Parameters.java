package com.qualara.analyticframework.api.parameters;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * An ordered set of named parameters; a later parameter replaces an earlier one of the same name.
 */
public class Parameters implements Iterable<Parameter> {
    protected final List<Parameter> parameters = new ArrayList<Parameter>();

    public Parameters(Parameter... parameters) {
        this(Arrays.asList(parameters));
    }

    public Parameters(Iterable<Parameter> parameters) {
        if (parameters != null)
            for (Parameter p : parameters)
                put(p);
    }

    protected void put(Parameter parameter) {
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
        return new ArrayList<Parameter>(parameters).iterator();
    }

    @Override
    public String toString() {
        return parameters.toString();
    }
}
