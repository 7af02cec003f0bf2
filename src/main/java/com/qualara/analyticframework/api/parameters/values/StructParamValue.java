package com.qualara.analyticframework.api.parameters.values;

import com.qualara.analyticframework.api.parameters.ParamType;
import com.qualara.analyticframework.api.parameters.ParamValue;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.parameters.values.types.StructParamType;

import java.util.Iterator;
import java.util.Properties;

/**
 * A structure of named parameters.
 */
public class StructParamValue extends ParamValue implements Iterable<Parameter> {
    private final Parameters members;

    public StructParamValue(Parameter... members) {
        this.members = new Parameters(members);
    }

    public StructParamValue(Iterable<Parameter> members) {
        this.members = new Parameters(members);
    }

    /**
     * The member of that name, or null.
     */
    public Parameter get(String name) {
        return members.getParameter(name);
    }

    public int size() {
        return members.size();
    }

    @Override
    public Iterator<Parameter> iterator() {
        return members.iterator();
    }

    /**
     * The members' raw values by name, as the components keep them (their configuration);
     * members without a value are left out.
     */
    @Override
    public Properties getRawValue() {
        Properties raw = new Properties();
        for (Parameter p : members)
            if (p.getRawValue() != null)
                raw.put(p.getName(), p.getRawValue());
        return raw;
    }

    @Override
    public ParamType getType() {
        return new StructParamType();
    }

    @Override
    public String toString() {
        return members.toString();
    }
}
