package com.qualara.analyticframework.api.parameters;

/**
 * Parameters that may be changed: a parameter set replaces one of the same name.
 */
public class MutableParameters extends Parameters {

    public MutableParameters(Parameter... parameters) {
        super(parameters);
    }

    public MutableParameters(Iterable<Parameter> parameters) {
        super(parameters);
    }

    public void setParameter(Parameter parameter) {
        put(parameter);
    }

    public void removeParameter(String name) {
        Parameter p = getParameter(name);
        if (p != null)
            parameters.remove(p);
    }

    public void removeParameter(Parameter parameter) {
        removeParameter(parameter.getName());
    }
}
