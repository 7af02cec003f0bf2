package com.qualara.analyticframework.componentapi.expectedparams;

import com.qualara.analyticframework.api.exceptions.ParamValidationException;
import com.qualara.analyticframework.api.parameters.ParamType;
import com.qualara.analyticframework.api.parameters.ParamValue;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.parameters.values.StructParamValue;
import com.qualara.analyticframework.api.parameters.values.types.StructParamType;
import com.qualara.analyticframework.i18n.Messages;
import com.qualara.utilities.i18n.LocMsg;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Expects a structure whose members meet the given member descriptions: every required member is
 * present with a value, no member is unknown, and each value meets its description. The same
 * rules check a director's or component's parameters against its supported parameters.
 */
public class ExpectStructParam extends ParamValue implements ExpectParamValue {
    private final Parameters members;

    public ExpectStructParam(Parameter... members) {
        this(Arrays.asList(members));
    }

    public ExpectStructParam(List<Parameter> members) {
        this.members = new Parameters(members);
    }

    public ExpectStructParam(Parameters members) {
        this.members = members;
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
     * a description converts them; component names the director or component in messages.
     */
    public static Parameters validate(String component, Parameters supported, Parameters parameters) {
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
                if (!(expected instanceof ExpectParam) || !((ExpectParam) expected).isOptional())
                    throw new ParamValidationException(new LocMsg(Messages.AEQAF0001E, component, name));
                if (actual != null)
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
