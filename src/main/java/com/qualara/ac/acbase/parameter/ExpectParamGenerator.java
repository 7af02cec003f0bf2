package com.qualara.ac.acbase.parameter;

import com.qualara.analyticframework.api.parameters.ParamType;
import com.qualara.analyticframework.api.parameters.ParamValue;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.parameters.values.IntParamValue;
import com.qualara.analyticframework.api.parameters.values.ListParamValue;
import com.qualara.analyticframework.api.parameters.values.RealParamValue;
import com.qualara.analyticframework.api.parameters.values.StringParamValue;
import com.qualara.analyticframework.api.parameters.values.types.BoolParamType;
import com.qualara.analyticframework.api.parameters.values.types.RealParamType;
import com.qualara.analyticframework.api.parameters.values.types.StringParamType;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectBoolParam;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectIntParam;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectListParam;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectParam;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectRealParam;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectStringParam;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Builds the supported parameters of a director or component, one parameter per call. A parameter
 * given a default value is optional (the default is the value its description reports through
 * getRawValue, for lists the list of default values); the calls taking a flag instead of a default
 * say whether the parameter is optional. Numeric bounds are inclusive unless the two flags after
 * them say otherwise (minInclusive, maxInclusive). Adding a parameter of a name already added
 * replaces the earlier one in its place.
 */
public class ExpectParamGenerator {

    private final List<Parameter> params = new ArrayList<Parameter>();

    /**
     * Adds a parameter (an ExpectParam, ExpectParamFunc or any other description) as it is.
     */
    public void addParam(Parameter param) {
        for (int i = 0; i < params.size(); i++) {
            if (params.get(i).getName().equals(param.getName())) {
                params.set(i, param);
                return;
            }
        }
        params.add(param);
    }

    public void addExpectParam(Parameter param) {
        addParam(param);
    }

    /**
     * An optional parameter whose value meets the given description (a list or structure
     * description, for instance).
     */
    public void addExpectParam(String name, ParamValue expectedValue) {
        addParam(new ExpectParam(name, expectedValue, true));
    }

    public void addExpectParamList(List<Parameter> parameters) {
        for (Parameter p : parameters) {
            addParam(p);
        }
    }

    public void addBoolParam(String name, boolean defaultValue) {
        addParam(new ExpectParam(name, new ExpectBoolParam(defaultValue), true));
    }

    public void addBooleanListParam(String name, boolean optional) {
        addParam(new ExpectParam(name, new ExpectListParam(new BoolParamType()), optional));
    }

    public void addIntParam(String name, int defaultValue) {
        addParam(new ExpectParam(name, new ExpectIntParam(defaultValue), true));
    }

    public void addIntParam(String name, int defaultValue, int minValue, int maxValue) {
        addIntParam(name, defaultValue, minValue, maxValue, true, true);
    }

    public void addIntParam(String name, int defaultValue, int minValue, int maxValue, boolean minInclusive,
            boolean maxInclusive) {
        addLongParam(name, (long) defaultValue, (long) minValue, (long) maxValue, minInclusive, maxInclusive);
    }

    public void addLongParam(String name, long defaultValue, long minValue, long maxValue) {
        addLongParam(name, defaultValue, minValue, maxValue, true, true);
    }

    public void addLongParam(String name, long defaultValue, long minValue, long maxValue, boolean minInclusive,
            boolean maxInclusive) {
        addParam(new ExpectParam(name, intParam(defaultValue, minValue, maxValue, minInclusive, maxInclusive), true));
    }

    /**
     * A list of integers each within [minValue, maxValue]; the default is the given list.
     */
    public void addIntListParam(String name, int minValue, int maxValue, Integer... defaultValues) {
        List<ParamValue> defaults = new ArrayList<ParamValue>();
        for (Integer v : defaultValues) {
            defaults.add(new IntParamValue(v));
        }
        addParam(new ExpectParam(name, new DefaultListParam(defaults,
                intParam(null, (long) minValue, (long) maxValue, true, true)), true));
    }

    public void addRealParam(String name, double defaultValue) {
        addParam(new ExpectParam(name, new ExpectRealParam(defaultValue), true));
    }

    /**
     * A real within [minValue, maxValue]; a null bound leaves that side open.
     */
    public void addRealParam(String name, double defaultValue, Double minValue, Double maxValue) {
        addBoundedRealParam(name, defaultValue, minValue, maxValue, true, true);
    }

    public void addRealParam(String name, double defaultValue, double minValue, double maxValue,
            boolean minInclusive, boolean maxInclusive) {
        addBoundedRealParam(name, defaultValue, Double.valueOf(minValue), Double.valueOf(maxValue), minInclusive,
                maxInclusive);
    }

    private void addBoundedRealParam(String name, Double defaultValue, Double minValue, Double maxValue,
            boolean minInclusive, boolean maxInclusive) {
        addParam(new ExpectParam(name, realParam(defaultValue, minValue, maxValue, minInclusive, maxInclusive), true));
    }

    /**
     * A list of reals (integers are accepted and converted); optional says whether it may be left
     * out.
     */
    public void addRealListParam(String name, boolean optional) {
        addParam(new ExpectParam(name, new ExpectListParam(new RealParamType()), optional));
    }

    /**
     * A list of reals each within [minValue, maxValue]; the default is the given list.
     */
    public void addRealListParam(String name, double minValue, double maxValue, Double... defaultValues) {
        List<ParamValue> defaults = new ArrayList<ParamValue>();
        for (Double v : defaultValues) {
            defaults.add(new RealParamValue(v));
        }
        addParam(new ExpectParam(name, new DefaultListParam(defaults,
                realParam(null, minValue, maxValue, true, true)), true));
    }

    /**
     * A string; when allowedValues are given the value must be one of them.
     */
    public void addStringParam(String name, String defaultValue, String... allowedValues) {
        ExpectStringParam description = allowedValues.length == 0 ? new ExpectStringParam(defaultValue)
                : new ExpectStringParam(defaultValue, allowedValues);
        addParam(new ExpectParam(name, description, true));
    }

    /**
     * A string without a default; optional says whether it may be left out.
     */
    public void addStringParam(String name, boolean optional) {
        addParam(new ExpectParam(name, new ExpectStringParam(), optional));
    }

    /**
     * A list of strings; the default is the given list (empty when none is given).
     */
    public void addStringListParam(String name, String... defaultValues) {
        List<ParamValue> defaults = new ArrayList<ParamValue>();
        for (String v : defaultValues) {
            defaults.add(new StringParamValue(v));
        }
        addParam(new ExpectParam(name, new DefaultListParam(defaults, new StringParamType()), true));
    }

    /**
     * A list of strings without a default; optional says whether it may be left out.
     */
    public void addStringListParam(String name, boolean optional) {
        addParam(new ExpectParam(name, new ExpectListParam(new StringParamType()), optional));
    }

    /**
     * The parameters added so far, in the order they were first added.
     */
    public List<Parameter> getParameterList() {
        return Collections.unmodifiableList(new ArrayList<Parameter>(params));
    }

    public Parameters getParameters() {
        return new Parameters(params);
    }

    private static ExpectIntParam intParam(Long defaultValue, final Long min, final Long max,
            final boolean minInclusive, final boolean maxInclusive) {
        return new ExpectIntParam(defaultValue) {
            {
                minValue = min == null ? Long.MIN_VALUE : min;
                maxValue = max == null ? Long.MAX_VALUE : max;
                greaterThanOrEquals = minInclusive;
                lessThanOrEquals = maxInclusive;
            }
        };
    }

    private static ExpectRealParam realParam(final Double dflt, final Double min, final Double max,
            final boolean minInclusive, final boolean maxInclusive) {
        return new ExpectRealParam() {
            {
                // (a parameter named defaultValue would be hidden here by the inherited field)
                this.defaultValue = dflt;
                minValue = min;
                maxValue = max;
                greaterThanOrEquals = minInclusive;
                lessThanOrEquals = maxInclusive;
            }
        };
    }

    /**
     * A list description that also carries a default list.
     */
    static class DefaultListParam extends ExpectListParam {
        private final ListParamValue defaultValue;

        DefaultListParam(List<ParamValue> defaults, ParamValue elementDescription) {
            super(elementDescription);
            this.defaultValue = new ListParamValue(defaults);
        }

        DefaultListParam(List<ParamValue> defaults, ParamType elementType) {
            super(elementType);
            this.defaultValue = new ListParamValue(defaults);
        }

        /**
         * The default list.
         */
        public ListParamValue getDefaultValue() {
            return defaultValue;
        }

        /**
         * The raw values of the default list.
         */
        @Override
        public Object getRawValue() {
            return defaultValue.getRawValue();
        }
    }
}
