package com.qualara.analyticframework.componentapi.expectedparams;

import com.qualara.analyticframework.api.exceptions.ParamValidationException;
import com.qualara.analyticframework.api.parameters.ParamType;
import com.qualara.analyticframework.api.parameters.ParamValue;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.parameters.values.BoolParamValue;
import com.qualara.analyticframework.api.parameters.values.IntParamValue;
import com.qualara.analyticframework.api.parameters.values.ListParamValue;
import com.qualara.analyticframework.api.parameters.values.RealParamValue;
import com.qualara.analyticframework.api.parameters.values.StringParamValue;
import com.qualara.analyticframework.api.parameters.values.StructParamValue;
import com.qualara.analyticframework.api.parameters.values.types.StructParamType;
import com.qualara.analyticframework.i18n.Messages;
import com.qualara.utilities.i18n.LocMsg;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Expects a structure whose members meet the given member descriptions: every required member is
 * present with a value, no member is unknown, each value meets its description, and an optional
 * member left out takes its description's default when it has one. The same
 * rules check a director's or component's parameters against its supported parameters.
 */
public class ExpectStructParam extends ParamValue implements ExpectParamValue {
    private final Parameters members;
    private boolean valuesAreDefaults;

    public ExpectStructParam(Parameter... members) {
        this(Arrays.asList(members));
    }

    public ExpectStructParam(List<Parameter> members) {
        this.members = new Parameters(members);
    }

    public ExpectStructParam(Parameters members) {
        this.members = members;
    }

    /**
     * Expects a structure with the members of the given structure, their values as defaults.
     */
    public ExpectStructParam(StructParamValue members) {
        this.members = new Parameters(members);
        this.valuesAreDefaults = true;
    }

    @Override
    public StructParamValue validate(String component, String parameter, ParamValue value) {
        if (!(value instanceof StructParamValue))
            throw new ParamValidationException(new LocMsg(Messages.AEQAF0003E, component, parameter,
                    getType().getName(), value.getType()));
        return new StructParamValue(validateMembers(component, parameter, (StructParamValue) value));
    }

    /**
     * Checks parameters against supported parameters and returns them with values converted where
     * a description converts them; component names the director or component in messages. One
     * that declares no supported parameters (null) takes the parameters as given.
     */
    public static Parameters validate(String component, Parameters supported, Parameters parameters) {
        if (supported == null)
            return parameters == null ? new Parameters() : parameters;
        return new Parameters(new ExpectStructParam(supported).validateMembers(component, null,
                parameters == null ? new Parameters() : parameters));
    }

    private List<Parameter> validateMembers(String component, String parameter, Iterable<Parameter> given) {
        List<Parameter> result = new ArrayList<Parameter>();
        for (Parameter p : given) {
            if (members.getParameter(p.getName()) == null)
                throw new ParamValidationException(new LocMsg(Messages.AEQAF0002E, component,
                        path(parameter, p.getName())));
        }
        for (Parameter expected : members) {
            String name = path(parameter, expected.getName());
            Parameter actual = null;
            for (Parameter p : given)
                if (p.getName().equals(expected.getName()))
                    actual = p;
            ParamValue value = actual == null ? null : actual.getValue();
            if (expected instanceof ExpectParamFunc) {
                ((ExpectParamFunc) expected).check(component, name, value);
                if (actual != null)
                    result.add(actual);
                continue;
            }
            if (value == null) {
                if (!valuesAreDefaults && (!(expected instanceof ExpectParam) || !((ExpectParam) expected).isOptional()))
                    throw new ParamValidationException(new LocMsg(Messages.AEQAF0001E, component, name));
                // An optional parameter left out takes its description's default, if it has one.
                ParamValue defaultValue = expected.getValue() == null ? null : toParamValue(expected.getValue().getRawValue());
                if (defaultValue != null)
                    result.add(new Parameter(expected.getName(), defaultValue));
                else if (actual != null)
                    result.add(actual);
                continue;
            }
            ParamValue description = expected.getValue();
            if (description instanceof ExpectParamValue)
                value = ((ExpectParamValue) description).validate(component, name, value);
            result.add(new Parameter(actual.getName(), value));
        }
        return result;
    }

    /**
     * The parameter value of a plain Java value (String, integer, real, Boolean, List or Map), or
     * null for null.
     */
    static ParamValue toParamValue(Object raw) {
        if (raw == null)
            return null;
        if (raw instanceof String)
            return new StringParamValue((String) raw);
        if (raw instanceof Long || raw instanceof Integer || raw instanceof Short || raw instanceof Byte)
            return new IntParamValue(((Number) raw).longValue());
        if (raw instanceof Number)
            return new RealParamValue(((Number) raw).doubleValue());
        if (raw instanceof Boolean)
            return new BoolParamValue((Boolean) raw);
        if (raw instanceof List) {
            List<ParamValue> values = new ArrayList<ParamValue>();
            for (Object o : (List<?>) raw)
                values.add(toParamValue(o));
            return new ListParamValue(values);
        }
        if (raw instanceof Map) {
            List<Parameter> members = new ArrayList<Parameter>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) raw).entrySet())
                members.add(new Parameter(String.valueOf(e.getKey()), toParamValue(e.getValue())));
            return new StructParamValue(members);
        }
        return null;
    }

    static String path(String parent, String name) {
        return parent == null ? name : parent + "." + name;
    }

    @Override
    public Object getRawValue() {
        return null;
    }

    @Override
    public ParamType getType() {
        return new StructParamType();
    }
}
